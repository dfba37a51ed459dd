/*
 * Tracks cached file names under one directory as a most-recently-used list capped at
 * MAX_CAPACITY, saved one name per line to a table file in that directory. A background thread
 * initializes once external storage is mounted and writable, retrying every ten seconds. It loads
 * the table, deletes untracked files and replays names put before init. After that it sleeps on
 * mWaitLocker until _putFile marks the list changed, then writes a snapshot. Paths are built as
 * mPath plus the name, so mPath must end with a separator.
 */
package com.dorsarix.cache;

import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class FileCache
{
	private final static String CACHE_TABLE_FILENAME = "cache";
	private final static int MAX_CAPACITY = 10000;

	/**
	 * Holds names put before init finishes; init moves them into mCacheList under the instance
	 * lock.
	 */
	private List<String> mTempCacheList = new ArrayList<String>(100);
	
	private LinkedList<String> mCacheList = new LinkedList<String>();
	/**
	 * Keeps table writes from the background thread and from save() from running at the same time.
	 */
	private Object mSaveLock;
	private boolean mChanged;
	private Thread mSaveThread;
	private String mPath;
	private Object mWaitLocker;
	private volatile boolean mActive;
	private boolean mInited;
	
	public FileCache(String cachePath)
	{
		mSaveLock = new Object();
		mWaitLocker = new Object();
		mPath = cachePath;
		mChanged = false;
		mActive = true;
		mInited = false;
		
		mSaveThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				while(FileCache.this.mActive)
				{
					if(!mInited)
						init();
					if(!mInited)
					{
						try
						{
							Thread.sleep(10000);
						} catch (InterruptedException e)
						{
							e.printStackTrace();
						}
						continue;
					}
					List<String> list = null;
					boolean changed;
					// The list is copied under the instance lock so the file write runs without
					// holding it, and putFile is not blocked during I/O.
					synchronized(FileCache.this)
					{
						changed = FileCache.this.mChanged;
						if(changed)
						{
							list = new ArrayList<String>(mCacheList);
							FileCache.this.mChanged = false;
						}
					}
					
					if(changed)
						saveCacheFiles(list);
					else
					{
						synchronized(mWaitLocker)
						{
							try
							{
								// Woken by the notify in _putFile after each change.
								if(!FileCache.this.mChanged && FileCache.this.mActive)
									mWaitLocker.wait();
							} catch (InterruptedException e)
							{
								e.printStackTrace();
							}
						}
					}
				}
			}
		});
		mSaveThread.start();
	}
	
	private void init()
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				&& Environment.getExternalStorageDirectory().canWrite())
		{
			try
			{
				// Names from the table are loaded first, so the loop below can delete every file
				// in the directory that the table does not list.
				List<String> fileset = getCacheFiles();

				File root = new File(mPath);
				if (!root.exists())
					root.mkdirs();
				File[] files = root.listFiles();
				for (File file : files)
				{
					if (file.isFile())
					{
						String filename = file.getName();
						if (!CACHE_TABLE_FILENAME.equals(filename)
								&& !fileset.contains(filename))
						{
							try
							{
								file.delete();
							} catch (Exception ex)
							{
							}
						}
					}
				}
				
				// Buffered names are applied after the loaded ones, so they end up at the head.
				// mInited is set inside the same lock that putFile checks, so no name is lost
				// between the buffer and the list.
				synchronized(this)
				{
					mCacheList.addAll(fileset);
					if(mTempCacheList.size() > 0)
					{
						for(String file:mTempCacheList)
						{
							_putFile(file);
						}
						mTempCacheList.clear();
						mChanged = true;
					}
					
					mInited= true;
				}
			}catch(Exception ex){}
		}
	}
	
	public synchronized void dispose()
	{
		mActive = false;
		synchronized(mWaitLocker)
		{
			mWaitLocker.notify();
		}
	}
	
	/**
	 * Writes the table on the caller's thread when there are unsaved changes, apart from the
	 * background thread.
	 */
	public synchronized void save()
	{
		if(mChanged && mInited)
		{
			saveCacheFiles(mCacheList);
			mChanged = false;
		}
	}
	
	public synchronized void putFile(String filename)
	{
		if(TextUtils.isEmpty(filename))
			return;
		else
		{
			// A name already at the head is ignored, so repeated puts of the same file don't mark
			// the list changed.
			if(mCacheList.size() > 0)
			{
				String first = mCacheList.getFirst();
				if(filename.equals(first))
					return;	
			}
		}
		if(mInited)
			_putFile(filename);
		else
			mTempCacheList.add(filename);
	}
	
	private void _putFile(String filename)
	{
		// Moves an existing name to the front; for example [a, b, c] with b put becomes [b, a, c].
		int index = mCacheList.indexOf(filename);
		if(index>-1)
			mCacheList.remove(index);
		mCacheList.addFirst(filename);
		// Past capacity, the least recently used names are dropped from the tail and their files
		// deleted from disk.
		while(mCacheList.size() > MAX_CAPACITY)
		{
			File file = new File(mPath+mCacheList.getLast());
			try
			{
				file.delete();
			}catch(Exception ex){}
			mCacheList.removeLast();
		}

		mChanged = true;
		
		synchronized(mWaitLocker)
		{
			try
			{
				mWaitLocker.notify();
			}catch(Throwable t){}
		}
	}
	
	private List<String> getCacheFiles()
	{
		// A missing or unreadable table gives an empty list, so init starts with no tracked names
		// and deletes every other file in the directory.
		File cacheTableFile = new File(mPath + FileCache.CACHE_TABLE_FILENAME);
		if (cacheTableFile.exists())
		{
			LineNumberReader reader = null;
			try
			{
				reader = new LineNumberReader(new BufferedReader(
						new InputStreamReader(
								new FileInputStream(cacheTableFile))));

				String line = reader.readLine();
				List<String> set = new ArrayList<String>(MAX_CAPACITY);
				while (line != null)
				{
					if(line.length() > 0)
						set.add(line);
					line = reader.readLine();
				}

				reader.close();

				return set;
			} catch (Exception e)
			{
				e.printStackTrace();
			} finally
			{
				if (reader != null)
				{
					try
					{
						reader.close();
					} catch (Exception e)
					{
					}
				}
			}
		}
		return new ArrayList<String>(0);
	}
	
	private void saveCacheFiles(List<String> filelist)
	{
		synchronized(mSaveLock)
		{
			try
			{
				// The table is deleted and rewritten whole each time, one name per line, from most
				// to least recent.
				File cacheTableFile = new File(mPath + FileCache.CACHE_TABLE_FILENAME);
				if (cacheTableFile.exists())
					cacheTableFile.delete();
				cacheTableFile.createNewFile();
				PrintStream writer = null;
				try
				{
					cacheTableFile.delete();
					cacheTableFile.createNewFile();
					writer = new PrintStream(cacheTableFile);
					for(String file:filelist)
						writer.println(file);
					
					writer.flush();
					writer.close();

				} catch (Exception e)
				{
					e.printStackTrace();
				} finally
				{
					if (writer != null)
						writer.close();
				}
				
			}catch(Exception ex){}
		}
	}
}
