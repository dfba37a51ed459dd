/*
 * Holds a place entry as an id and a tag. It is serialized by hand, so only those two values reach
 * the stream. Reading goes back through setPoiTag, which rebuilds the Sortable from the tag.
 */
package com.dorsarix.bean;

import com.dorsarix.sort.Sortable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Poi implements Serializable{

	private static final long serialVersionUID = -3120767748974547473L;
	long poi_id;
	private String poi_tag;
	public Sortable sortable;
	
	private void writeObject(java.io.ObjectOutputStream s) throws IOException
	{
		s.writeLong(poi_id);
		s.writeUTF(poi_tag == null ? "" : poi_tag);
	}
	
	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException
	{
		setPoiId(s.readLong());
		setPoiTag(s.readUTF());
	}
	public void setPoiId(long poiId)
	{
		poi_id =  poiId;
	}
	public long getPoiId()
	{
		return poi_id;
	}
	public void setPoiTag(String poiTag)
	{
		poi_tag =poiTag ;
		// Rebuilt on every tag change so that sortable always matches poi_tag.
		sortable = new Sortable(poiTag);
	}
	public String getPoiTag()
	{
		return poi_tag;
	}
}
