/*
 * Keeps a Lucene index of metadata elements and answers searches on it with Resource keys. The
 * constructor opens one IndexWriter over an in-memory or folder directory. Each update method
 * writes through that writer and commits before returning. search opens a near-real-time reader
 * from the same writer, so it sees what the writer holds. Each element is one document with the
 * unique key type:id, which lets reindex replace it and deindex remove it. After close, calls fail
 * on the closed writer.
 */
package com.melnodor.liveview.server.core.dashboard.search;

import com.melnodor.liveview.server.core.dashboard.LVWebProperties;
import com.melnodor.liveview.server.core.dashboard.models.BaseMetaData;
import com.melnodor.liveview.server.core.dashboard.models.Resource;
import com.melnodor.liveview.server.core.dashboard.models.ResourceType;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;
import com.melnodor.liveview.server.core.dashboard.utils.ListBasedCloseableIterator;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.ByteBuffersDirectory;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * A SearchEngine over a Lucene index, kept in memory (liveview.web.search.lucene.index.storage
 * "memory", the default) or in the folder liveview.web.search.lucene.index.location. The name,
 * description and tags of each element are searchable under "name", "desc", "tags" and, together,
 * by default; its type, id and author are kept as they are.
 */
public class LuceneSearchEngine implements SearchEngine, Closeable
{
    /**
     * An untokenized field, not stored, that holds the unique type:id; updates and deletes use it
     * as their term.
     */
    private static final String KEY = "key";
    private static final String TYPE = "type";
    private static final String ID = "id";
    private static final String AUTHOR = "author";
    /**
     * The query parser's default field, holding name, description and tags joined, so a query
     * without a field prefix matches any of them.
     */
    private static final String TEXT = "text";

    /**
     * One analyzer both indexes the text fields and parses queries, so query words are split and
     * lowercased the same way as the indexed text.
     */
    private final StandardAnalyzer analyzer = new StandardAnalyzer();
    private final IndexWriter writer;

    public LuceneSearchEngine() throws IOException
    {
        // Any storage value other than "memory", ignoring case, opens the folder at the location
        // property. An in-memory index starts empty on each run.
        Directory directory = "memory".equalsIgnoreCase(LVWebProperties.SEARCH_INDEX_STORAGE_TYPE)
                ? new ByteBuffersDirectory()
                : FSDirectory.open(Paths.get(LVWebProperties.SEARCH_INDEX_STORAGE_LOCATION));
        // The default open mode creates the index or appends to an existing one, so a folder index
        // keeps the documents from earlier runs.
        writer = new IndexWriter(directory, new IndexWriterConfig(analyzer));
    }

    @Override
    public void index(ResourceType type, BaseMetaData data) throws SearchException
    {
        // Done as an upsert, so indexing an element that is already present replaces it rather
        // than adding a second document.
        reindex(type, data);
    }

    @Override
    public void reindex(ResourceType type, BaseMetaData data) throws SearchException
    {
        try {
            // updateDocument deletes every document with the same key term and adds the new one
            // atomically; reindexing PAGE 42 replaces the document keyed PAGE:42.
            writer.updateDocument(new Term(KEY, key(type, data.getId())), toDocument(type, data));
            // Commits after each single change; indexAll commits once for a whole batch.
            writer.commit();
        } catch (IOException e) {
            throw new SearchException(String.format("could not index %s", data), e);
        }
    }

    @Override
    public void deindex(ResourceType type, BaseMetaData data) throws SearchException
    {
        try {
            // When no document has this key, the index is left unchanged and no error is raised.
            writer.deleteDocuments(new Term(KEY, key(type, data.getId())));
            writer.commit();
        } catch (IOException e) {
            throw new SearchException(String.format("could not remove %s from the index", data), e);
        }
    }

    @Override
    public <T extends BaseMetaData> void indexAll(ResourceType type, Iterator<T> elements) throws SearchException
    {
        try {
            // Removes every document of this type first, so elements no longer in the iterator
            // leave the index; addDocument suffices afterwards because the old documents are
            // already gone.
            writer.deleteDocuments(new Term(TYPE, type.toString()));
            while (elements.hasNext()) {
                T data = elements.next();
                writer.addDocument(toDocument(type, data));
            }
            writer.commit();
        } catch (IOException e) {
            throw new SearchException(String.format("could not index all %s(s)", type.toString().toLowerCase()), e);
        }
    }

    @Override
    public CloseableIterator<Resource> search(ResourceType type, String query, SearchCondition filter)
            throws SearchQueryParseException, SearchException
    {
        BooleanQuery.Builder builder = new BooleanQuery.Builder();
        try {
            // A null or blank query matches every document. Otherwise the classic parser reads it
            // with text as the default field, so "name:report" searches one field and a bare word
            // searches all three.
            builder.add(query == null || query.trim().isEmpty()
                    ? new MatchAllDocsQuery()
                    : new QueryParser(TEXT, analyzer).parse(query), Occur.MUST);
        } catch (ParseException e) {
            // Parse errors surface as SearchQueryParseException carrying the parser's message,
            // apart from the SearchException used for index failures.
            throw new SearchQueryParseException(e.getMessage(), e);
        }
        if (type != null) {
            // A FILTER clause narrows the hits without changing their scores; the type is matched
            // against the stored constant name.
            builder.add(new TermQuery(new Term(TYPE, type.toString())), Occur.FILTER);
        }
        if (filter != null) {
            // The term is matched exactly, without analysis, which suits the untokenized fields
            // type, id and author. String.valueOf turns a null value into "null".
            Query condition = new TermQuery(new Term(filter.getName(), String.valueOf(filter.getValue())));
            if (filter.getOperator() == SearchCondition.OPERATOR.EQUAL_TO) {
                builder.add(condition, Occur.FILTER);
            } else {
                // Any operator other than EQUAL_TO is rejected before the index is opened.
                throw new SearchException(String.format("%s is not supported as a search filter", filter));
            }
        }
        // A reader is opened from the writer for each search and closed on return. The results are
        // first copied into a list, so the returned iterator does not depend on the closed reader.
        try (DirectoryReader reader = DirectoryReader.open(writer)) {
            IndexSearcher searcher = new IndexSearcher(reader);
            List<Resource> resources = new LinkedList<Resource>();
            // Asks for as many hits as the index has documents, so every match is returned in
            // score order; Math.max keeps the count at least 1, since Lucene rejects a count of 0
            // on an empty index.
            for (ScoreDoc hit : searcher.search(builder.build(), Math.max(1, reader.numDocs())).scoreDocs) {
                Document document = searcher.storedFields().document(hit.doc);
                // Only type and id are stored, so they are all that can be read back; valueOf
                // turns the stored constant name back into a ResourceType.
                resources.add(new Resource(ResourceType.valueOf(document.get(TYPE)), document.get(ID)));
            }
            return new ListBasedCloseableIterator<Resource>(resources);
        } catch (IOException e) {
            throw new SearchException(String.format("could not search for %s", query), e);
        }
    }

    @Override
    public void close() throws IOException
    {
        // With the default config, closing the writer commits any pending changes before releasing
        // it.
        writer.close();
    }

    private static String key(ResourceType type, String id)
    {
        // For example, PAGE with id 42 gives "PAGE:42", the same form Resource.toString produces.
        return type + ":" + id;
    }

    private static Document toDocument(ResourceType type, BaseMetaData data)
    {
        Document document = new Document();
        // Store.NO: the key is only searched for, never read back.
        document.add(new StringField(KEY, key(type, data.getId()), Field.Store.NO));
        document.add(new StringField(TYPE, type.toString(), Field.Store.YES));
        document.add(new StringField(ID, data.getId(), Field.Store.YES));
        // Left out when null, so an element without an author has no author term and matches no
        // author filter.
        if (data.getAuthor() != null) {
            document.add(new StringField(AUTHOR, data.getAuthor(), Field.Store.NO));
        }
        StringBuilder text = new StringBuilder();
        // Each of the three fields is indexed under its own name and also appended to the combined
        // text; a null one is skipped in both.
        String[][] fields = {{"name", data.getName()}, {"desc", data.getDesc()}, {"tags", data.getTags()}};
        for (String[] field : fields) {
            if (field[1] != null) {
                document.add(new TextField(field[0], field[1], Field.Store.NO));
                text.append(field[1]).append(' ');
            }
        }
        // The trailing space is dropped by the analyzer; an element whose three fields are all
        // null still gets an empty text field.
        document.add(new TextField(TEXT, text.toString(), Field.Store.NO));
        return document;
    }
}
