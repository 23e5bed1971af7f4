/*
 * Keeps a Lucene index of recordings in a "db" folder under the recordings root. Each write opens
 * a fresh writer, applies one change and, in its finally block, releases it (commit and close), so
 * the index on disk is current after every call. The indexing flag marks a write in progress and
 * is also the monitor that lookups wait on. Documents are keyed by the recording's file name. Tags
 * and the number are also indexed as T9 strings in "t9", which plain lookups search; results are
 * rebuilt as Recording objects from files still on disk.
 */
package com.telvafen.sip.recordings;

import com.telvafen.sip.util.StringUtils;
import com.telvafen.sip.util.T9;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.lucene.analysis.KeywordAnalyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Sort;

/**
 * NOTE: access to index requires recordings directory
 */
public class Index
{
	/**
	 * Opened by getWriter for one write and set back to null by release, so it is null between
	 * calls.
	 */
	private IndexWriter writer;
	/**
	 * Opened lazily for a search and closed by release, so the next search reopens it and sees the
	 * last committed write.
	 */
	private IndexSearcher searcher;
	/**
	 * True only while add, update or remove is running; writers notify on it after clearing it.
	 */
	private AtomicBoolean indexing = new AtomicBoolean(false);

	/**
	 * Opening a writer creates the index when the folder is empty; release then commits and closes
	 * it, so a new Index holds nothing open.
	 */
	public Index() throws IOException
	{
		getWriter(false);
		release();
	}

	public synchronized void add(Recording record) throws IOException
	{
		try
		{
			// Set before the writer is opened, so isIndexing already reports true during a slow
			// open.
			indexing.set(true);
			IndexWriter writer = getWriter(false);
			if (writer != null)
				writer.addDocument(convert(record));
		}
		finally
		{
			// Runs even when the write throws: the change is committed, and the flag is cleared
			// before notify, so a waiting lookup sees false when it wakes.
			release();
			indexing.set(false);
			synchronized (indexing)
			{
				indexing.notify();
			}
		}
	}

	public synchronized void update(Recording record) throws IOException
	{
		try
		{
			indexing.set(true);
			IndexWriter writer = getWriter(false);
			// updateDocument deletes every document whose name term equals this name, then adds
			// the new one; an unindexed name is simply added.
			if (writer != null)
				writer.updateDocument(new Term("name", record.getName()), convert(record));
		}
		finally
		{
			release();
			indexing.set(false);
			synchronized (indexing)
			{
				indexing.notify();
			}
		}
	}

	public synchronized void remove(Recording record) throws IOException
	{
		try
		{
			indexing.set(true);
			IndexWriter writer = getWriter(false);
			// Deleting a name that is not indexed leaves the index unchanged.
			if (writer != null)
				writer.deleteDocuments(new Term("name", record.getName()));
		}
		finally
		{
			release();
			indexing.set(false);
			synchronized (indexing)
			{
				indexing.notify();
			}
		}
	}

	private Document convert(Recording record)
	{
		Document result = new Document();
		// The name is indexed whole, so the exact Term in update/remove and the keyword query in
		// restore match it.
		result.add(new Field("name", record.getName(), Field.Store.YES, Field.Index.NOT_ANALYZED));
		// Type and label are stored as the text of their numeric value(); lookup maps them back by
		// comparing those strings.
		result.add(new Field("type", String.valueOf(record.getType().value()), Field.Store.YES, Field.Index.ANALYZED));
		result.add(new Field("label", String.valueOf(record.getLabel().value()), Field.Store.YES, Field.Index.ANALYZED));
		// The number is searchable but not stored, so doc.get("number") on a hit yields nothing.
		result.add(new Field("number", record.getNumber(), Field.Store.NO, Field.Index.ANALYZED));

		// add tags
		for (String tag : record.getTags())
		{
			result.add(new Field("tag", tag, Field.Store.YES, Field.Index.ANALYZED));
			addT9Fields(result, tag);
		}
		addT9Fields(result, record.getNumber());

		return result;
	}

	public boolean isIndexing()
	{
		return indexing.get();
	}

	/**
	 * Splits on space, tab and newline, lowercases each word and replaces each character with
	 * T9.getIndex of it. Words whose result is empty after trim add no field.
	 */
	private void addT9Fields(Document doc, String tag)
	{
		StringTokenizer tok = new StringTokenizer(tag, " \t\n");
		while (tok.hasMoreTokens())
		{
			String token = tok.nextToken().toLowerCase();
			StringBuffer buff = new StringBuffer(token.length());
			for (int i = 0; i < token.length(); i++)
				buff.append(T9.getIndex(token.charAt(i)));
			String value = buff.toString().trim();
			if (value.length() > 0)
				doc.add(new Field("t9", value, Field.Store.NO, Field.Index.ANALYZED));
		}
	}

	public RecordingList lookup(String query) throws Exception
	{
		return lookup(query, Integer.MAX_VALUE);
	}

	public RecordingList lookup(String query, int maxResolveCount) throws Exception
	{
		return lookup("t9", query, maxResolveCount);
	}

	/**
	 * While indexing, waits at most 3 s. If indexing is still running, it returns an empty list
	 * instead of searching. Interrupts are swallowed. Holding the index while its hits are read
	 * keeps an add, update or remove from closing the searcher under it.
	 */
	public synchronized RecordingList lookup(String key, String query, int maxResolveCount) throws Exception
	{
		if (indexing.get())
		{
			synchronized (indexing)
			{
				try
				{
					indexing.wait(3000L);
				}
				catch (InterruptedException e)
				{
				}
			}
			if (indexing.get())
				return new RecordingList(0);
		}
		try
		{
			// names are indexed whole, so a name query is taken whole as well
			QueryParser parser = new QueryParser(key, "name".equals(key) ? new KeywordAnalyzer() : new StandardAnalyzer());
			// Sorted on the name field with reverse set, so hits come in descending name order.
			Hits hits = getSearcher().search(parser.parse(query), new Sort("name", true));
			// Capacity is the full hit count even when fewer are resolved, so initialCapacity() on
			// the result reports the total number of hits.
			RecordingList result = new RecordingList(hits.length());
			for (int i = 0; i < hits.length() && i < maxResolveCount; i++)
			{
				Document doc = hits.doc(i);
				File file = new File(Recording.getRoot(), doc.get("name"));
				// Hits whose file is gone are skipped, so the list can be shorter than min(hits,
				// maxResolveCount).
				if (file.exists())
				{
					Recording record = new Recording(file);
					String type = doc.get("type");
					if (StringUtils.isValid(type))
					{
						// A stored type that matches no Type value leaves the type that the
						// Recording constructor set.
						for (Recording.Type t : Recording.Type.values())
							if (String.valueOf(t.value()).equals(type))
								record.setType(t);
					}
					String label = doc.get("label");
					if (StringUtils.isValid(label))
					{
						for (Recording.Label l : Recording.Label.values())
							if (String.valueOf(l.value()).equals(label))
								record.setLabel(l);
					}
					for (Field field : doc.getFields("tag"))
						record.addTag(field.stringValue());
					result.add(record);
				}
			}
			return result;
		}
		catch (ParseException e)
		{
			// Parse errors come back as IOException with the ParseException as cause.
			throw (IOException) new IOException(e.getMessage()).initCause(e);
		}
	}

	/**
	 * Never returns null when no exception is thrown: if the name is not indexed, its file is
	 * gone, or the lookup timed out, a fresh Recording is built from the file.
	 */
	public Recording restore(File file) throws Exception
	{
		RecordingList result = lookup("name", file.getName(), 1);
		if (result.size() == 0)
			result.add(new Recording(file));
		return result.first();
	}

	/**
	 * Every call in this class passes false, so each call opens a new writer. create is true only
	 * when the index folder has no files; otherwise the existing index is opened for appending.
	 */
	private synchronized IndexWriter getWriter(boolean useExist) throws IOException
	{
		if (writer == null || !useExist)
		{
			File indexDir = getIndexDir();
			boolean create = indexDir.listFiles() == null || indexDir.listFiles().length == 0;
			writer = new IndexWriter(indexDir.getAbsolutePath(), new StandardAnalyzer(), create);
			writer.setRAMBufferSizeMB(2);
			writer.setUseCompoundFile(true);
		}
		return writer;
	}

	private synchronized IndexSearcher getSearcher() throws IOException
	{
		if (searcher == null)
			searcher = new IndexSearcher(getIndexDir().getAbsolutePath());
		return searcher;
	}

	/**
	 * mkdirs on each call makes sure the folder exists before a writer or searcher opens it; a
	 * failure to create it is not reported here.
	 */
	private File getIndexDir()
	{
		File result = new File(Recording.getRoot(), "db");
		result.mkdirs();
		return result;
	}

	/**
	 * Closes the searcher first, then commits and closes the writer. Errors are ignored and both
	 * references cleared, so the next call reopens them; a writer that fails to commit or close
	 * has its write lock released, so later writers can open the index.
	 */
	public synchronized void release()
	{
		releaseSearcher();
		releaseWriter(true);
	}

	/**
	 * The close argument is not read; the writer is always committed and closed.
	 */
	private synchronized void releaseWriter(boolean close)
	{
		if (writer != null)
		{
			try
			{
				writer.commit();
				writer.close();
			}
			catch (IOException e)
			{
				try
				{
					IndexWriter.unlock(writer.getDirectory());
				}
				catch (IOException e1)
				{
				}
			}
			writer = null;
		}
	}

	private synchronized void releaseSearcher()
	{
		if (searcher != null)
		{
			try
			{
				searcher.close();
			}
			catch (IOException e)
			{
			}
			searcher = null;
		}
	}
}
