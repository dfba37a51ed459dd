/*
 * An Area that owns a list of its cities, added in order through addCity without any duplicate
 * check.
 */
package com.dorsarix.bean.area;

import java.util.ArrayList;
import java.util.List;

public class Province extends Area{
	/**
	 * indexOf matches cities by area id rather than by equals, so a different City object with the
	 * same id is found; a null or non-City argument gives -1.
	 */
	List<City> mCities = new ArrayList<City>() {
		@Override
		public int indexOf(Object object) {
			if(object == null)
				return -1;
			if(!(object instanceof City)){
				return -1;
			}
			for (int i = 0; i < size(); i++) {
				City lCity = get(i);
				if(((City)object).getAreaId() == lCity.getAreaId()){
					return i;
				}
			}
			return -1;
		}
	};

	public List<City> getCities() {
		return mCities;
	}
	
	public void addCity(City city){
		mCities.add(city);
	}
}
