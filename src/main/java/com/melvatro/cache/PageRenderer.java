package com.melvatro.cache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;

import com.melvatro.MELVATRO;

/**
 * Starts THREAD_COUNT workers that share this renderer and pull tasks from it until it has none
 * left. Each task is rendered by MELVATRO into memory only.
 */
public class PageRenderer {

    private static final int THREAD_COUNT = 20;

    int sourceCount;

    int nextSourceId;

    int nextTaskId;

	private int reserveA = 0;

	private int reserveB = 0;

	private URL[] sources;

	/**
	 * Each named file is one source; with none, the built-in sample path is the only one.
	 */
	public PageRenderer(String[] files) throws MalformedURLException {
		sources = new URL[Math.max(files.length, 1)];
		sources[0] = new URL("file:/O:/work/issues/096/sample/FlatAccount-Tipo1.html");
		for (int i = 0; i < files.length; i++) {
			sources[i] = new File(files[i]).toURI().toURL();
		}
	}

	/**
	 * Ids go up by one per call. Because this is called only from the synchronized nextTask, ids
	 * stay unique across workers. Content is never set here, so nextTask builds URL tasks. Returns
	 * null once every source has been handed out.
	 */
	public SourceItem newSource() throws MalformedURLException {
		if (nextSourceId >= sources.length) {
			return null;
		}
		int id = nextSourceId++;
		URL path = sources[id];
		int	type = 1;
	    return new SourceItem(id, type, path);
	}

	public static void main(String[] args) throws MalformedURLException {
		PageRenderer renderer = new PageRenderer(args);
		renderer.renderAll();
		
	}

	public void renderAll() {
		System.currentTimeMillis();
    	Thread[] threads = new Thread[THREAD_COUNT];
		try {
	    	for (int i = 0; i < threads.length; i++) {
	    		threads[i] = new Thread(new RenderWorker(this));
	    		threads[i].start();
	    	}
	    	// wait until every worker thread has finished
	    	Thread thread;
	    	// Joins the first live thread for up to 5 seconds and then scans again. The loop ends
	    	// only when no thread is alive.
	    	while (true) {
	    		boolean allStopped = true;
	    		thread = null;
		    	for (int i = 0; i < threads.length; i++) {
		    		if (threads[i].isAlive()) {
		    			allStopped = false;
		    			thread = threads[i];
		    			break;
		    		}
		    	}
		    	if (allStopped) {
		    		break;
		    	}
		    	if (thread != null) {
		    		thread.join(5000);
		    	}
	    	}
		}
        catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	private static class RenderWorker implements Runnable {
		public PageRenderer owner;

		public RenderWorker(PageRenderer owner) {
			this.owner = owner;
		}

		@Override
		public void run() {
			try {
				// A worker stops when nextTask returns null. Any exception also ends this worker,
				// and the others keep running.
				while (true) {
					RenderTask task = owner.nextTask();
					if (task == null) {
						break;
					}
					MELVATRO melvatro = new MELVATRO();
			        melvatro.setHtmlWidth(800);
			        ByteArrayOutputStream os = new ByteArrayOutputStream();
			        // Readers take precedence over URLs. The source's URL goes along with them as
			        // the base URL.
			        if (task.readers != null) {
			        	melvatro.render(task.readers, os, task.baseUrl);
                    }
                    else {
                        melvatro.render(task.urls, os);
                    }
                    os.toByteArray();
				}
			}
			catch (Exception e){
                e.printStackTrace();
			}
		}
	}

	/**
	 * Synchronized because all workers share nextSourceId, nextTaskId and sourceCount. Returns
	 * null when no source is left or newSource throws MalformedURLException.
	 */
	public synchronized RenderTask nextTask() {
		int combineTypes = 1;
		URL[] urls = new URL[combineTypes];
		SourceItem source;
		StringReader[] readers = new StringReader[combineTypes];
		URL baseUrl = null;
		for (int i = 0; i < urls.length; i++) {
			try {
				source = newSource();
				if (source == null) {
					return null;
				}
				if (source.content != null) {
                    readers[i] = new StringReader(source.content);
                    baseUrl = source.url;
				}
				else {
    				urls[i] = source.url;
				}
			}
			catch (MalformedURLException e) {
				return null;
			}
		}
		sourceCount += urls.length;
		// The first slot decides the task kind. With combineTypes at 1, that one source decides
		// alone.
		if (readers[0] != null) {
	        return new RenderTask(nextTaskId++, readers, baseUrl);
		}
		return new RenderTask(nextTaskId++, urls);
	}

	private static class RenderTask {
		public int batchId;
		public URL[] urls;
		public StringReader[] readers;
		public URL baseUrl;
		public byte[] firstBytes;
		public byte[] secondBytes;

		public RenderTask(int nextTaskId, URL[] fUrls) {
			batchId = nextTaskId;
			urls = fUrls;
		}

		public RenderTask(int nextTaskId, StringReader[] fReaders, URL baseUrl) {
			batchId = nextTaskId;
			readers = fReaders;
			this.baseUrl = baseUrl;
		}

		public RenderTask(int nextTaskId, byte[] bytes, byte[] bytes2) {
			batchId = nextTaskId;
			firstBytes = bytes;
			secondBytes = bytes2;
		}
	}


	private static class SourceItem {
		public int id;
		public int kind;
        public URL url;
        public String content;

        public SourceItem(int id, int kind, URL path) {
			this.id = id;
			this.kind = kind;
			this.url = path;
		}

		public SourceItem(int id, int kind, String content, URL path) {
			this.id = id;
			this.kind = kind;
			this.url = path;
			this.content = content;
		}
	}

}
