/*
 * Converts the termVectors part of a Solr response into text lines, one per term of each document,
 * joining columns with a configurable separator. Call init first: it sets the separator and the
 * field names, and it builds fnames, the stored fields to load. For each document entry, write
 * finds the matching result document with getDocProperties. It then writes the id, the stored
 * values, the term, brace-wrapped positions and offsets when given, and the tf, df and tf-idf
 * values.
 */
package com.ixsadex.solr.response;

import java.io.IOException;
import java.io.Writer;
import java.util.HashSet;

import org.apache.lucene.document.Document;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.response.QueryResponseWriter;
import org.apache.solr.response.ResultContext;
import org.apache.solr.response.SolrQueryResponse;
import org.apache.solr.search.DocIterator;
import org.apache.solr.search.DocList;
import org.apache.solr.search.SolrIndexSearcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TermVectorCSVResponseWriter implements QueryResponseWriter {
    private static final transient Logger LOG = LoggerFactory.getLogger(TermVectorCSVResponseWriter.class);

    private static final String OPEN_BRACKET = "{";
    private static final String CLOSE_BRACKET = "}";

    /**
     * Used between columns only. The commas inside brace lists never change, so with ";" a
     * positions column still reads {4,11}.
     */
    private String _csvSeparator = ",";
    private String _fieldsToReturn;

    /**
     * Stored field names used by getDocProperties; each remains null when its init argument is
     * missing.
     */
    private String _dataSourceFieldname;
    private String _messageToFieldname;
    private String _creationDateFieldname;
    private String _documentTypeFieldname;
    private String _documentSizeFieldname;

    private String _termVectorField;

    /**
     * Fields loaded from each matched document; created in init, extended by getDocProperties and
     * kept across requests.
     */
    private HashSet<String> fnames;


    @Override
    public void write(final Writer writer, SolrQueryRequest request, SolrQueryResponse response) throws IOException {
        // The terms come from termVectors, and the response's document list supplies each entry's
        // stored fields.
        NamedList<Object> values = response.getValues();
        NamedList<Object> termVectorList = (NamedList<Object>) values.get("termVectors");
        DocList docs = ((ResultContext) values.get("response")).docs;

        // Index 1 is the start, so the first entry is never handled as a document; the warnings
        // entry is passed over as well.
        for (int i = 1, _size = termVectorList.size(); i < _size; i++) {
            String name = termVectorList.getName(i);
            if (name.equals("warnings")) {
                continue;
            }
            NamedList<Object> termVector = (NamedList<Object>) termVectorList.get(name);
            String documentId = (String) termVector.get("uniqueKey");

            // Fetched once per document entry and reused for every term line of that document.
            final DocumentProperties dProps = getDocProperties(docs, request.getSearcher(), documentId);

            // Without term data for the configured field, a document produces no lines.
            NamedList<Object> textVector = (NamedList<Object>) termVector.get(_termVectorField);
            if (textVector != null) {
                int textVectorSize = textVector.size();
                for (int j = 0; j < textVectorSize; j++) {
                    String term = textVector.getName(j);
                    NamedList<Object> termVectorValues = (NamedList) textVector.get(term);

                    StringBuffer oneCSVLine = new StringBuffer();

                    oneCSVLine.append(documentId);
                    oneCSVLine.append(_csvSeparator).append(dProps.dataSource);
                    oneCSVLine.append(_csvSeparator).append(dProps.messageTo);
                    // The creation date column is empty when that field is missing.
                    oneCSVLine.append(_csvSeparator).append( dProps.creationDate != null ? dProps.creationDate : "" );
                    oneCSVLine.append(_csvSeparator).append(term);

                    // Brace columns are added only when positions exist. Those lines have three
                    // more columns, shifting tf from column six to column nine.
                    if (termVectorValues.get("positions") != null) {
                        StringBuffer listOfPositions = new StringBuffer();
                        StringBuffer listOfOffsetBegin = new StringBuffer();
                        StringBuffer listOfOffsetEnd = new StringBuffer();
                        NamedList<Object> positions = (NamedList<Object>) termVectorValues.get("positions");
                        NamedList<Object> offsets = (NamedList<Object>) termVectorValues.get("offsets");
                        // Positions are joined by commas: 4 and 11 give 4,11, while one position
                        // yields only itself.
                        for (int k = 0, positionsSize = positions.size(); k < positionsSize; k++) {
                            listOfPositions.append(((Integer) positions.getVal(k)).toString());
                            if (k != positionsSize-1) listOfPositions.append(",");
                        }
                        // Offsets come as alternating start and end values, e.g. 3,8,15,20 give
                        // begin {3,15} and end {8,20}. Every pair but the last is followed by a
                        // comma. Both lists stay empty when no offsets were returned.
                        for (int l = 0, offsetSize = (offsets != null ? offsets.size() : 0); l < offsetSize; l += 2) {
                            listOfOffsetBegin.append(((Integer) offsets.getVal(l)).toString());
                            listOfOffsetEnd.append(((Integer) offsets.getVal(l + 1)).toString());
                            if (l != offsetSize-2) {
                                listOfOffsetBegin.append(",");
                                listOfOffsetEnd.append(",");
                            }
                        }
                        oneCSVLine.append(_csvSeparator).append(OPEN_BRACKET).append(listOfPositions).append(CLOSE_BRACKET);
                        oneCSVLine.append(_csvSeparator).append(OPEN_BRACKET).append(listOfOffsetBegin).append(CLOSE_BRACKET);
                        oneCSVLine.append(_csvSeparator).append(OPEN_BRACKET).append(listOfOffsetEnd).append(CLOSE_BRACKET);
                    }

                    // Statistics are written via toString as they came, or left as empty columns
                    // when absent.
                    Object tf = termVectorValues.get("tf");
                    Object df = termVectorValues.get("df");
                    Object tf_idf = termVectorValues.get("tf-idf");

                    oneCSVLine.append(_csvSeparator).append( tf != null ? tf.toString() : "" );
                    oneCSVLine.append(_csvSeparator).append( df != null ? df.toString() : "" );
                    oneCSVLine.append(_csvSeparator).append( tf_idf != null ? tf_idf.toString() : "" );


                    oneCSVLine.append(_csvSeparator).append(dProps.documentType);
                    oneCSVLine.append(_csvSeparator).append(dProps.rawDocumentSize);

                    // Written to the writer right after it is built, followed by a single newline.
                    writer.write(oneCSVLine.toString());
                    writer.write("\n");

                }
            }
        }
    }

    @Override
    public String getContentType(SolrQueryRequest request, SolrQueryResponse response) {
        return "text/plain; charset=UTF-8";
    }

    @Override
    public void init(NamedList args) {
        // A comma remains the separator unless one is configured; the remaining settings are null
        // when not given.
        if (args.get("separator") != null) _csvSeparator = (String)args.get("separator");
        _fieldsToReturn = (String)args.get("fieldsToReturn");
        _dataSourceFieldname = (String)args.get("dataSourceField");
        _messageToFieldname = (String)args.get("messageToField");
        _creationDateFieldname = (String)args.get("creationDateField");
        _documentTypeFieldname = (String)args.get("documentTypeField");
        _documentSizeFieldname = (String)args.get("documentSizeField");
        _termVectorField = (String)args.get("termVectorField");


        // fields to pull out of the lucene doc
        fnames = new HashSet<String>();
        fnames.add(_dataSourceFieldname);
        fnames.add(_messageToFieldname);
        fnames.add(_creationDateFieldname);
        fnames.add(_documentTypeFieldname);
        fnames.add(_documentSizeFieldname);
    }

    /**
     * Returns the stored fields of the result document whose unique key equals documentId. All
     * fields stay null when no result document has that key.
     */
    private DocumentProperties getDocProperties(DocList docs, SolrIndexSearcher searcher, String documentId) throws IOException {
        DocumentProperties dprops = new DocumentProperties();

        String uniqueKeyField = searcher.getCore().getLatestSchema().getUniqueKeyField().getName();
        // The set ignores duplicates, so adding the key name on later calls changes nothing.
        fnames.add(uniqueKeyField);

        Document doc = null;
        // Every call restarts the scan at the top of the result list and loads stored fields for
        // each document before the match.
        DocIterator docIt = docs.iterator();
        while (docIt.hasNext()) {
            int docid = docIt.nextDoc();
            doc = searcher.doc(docid,fnames);
            String id = doc.get(uniqueKeyField);
            // Stops at the first match. With no match, doc ends null and no fields are used.
            if (id.equals(documentId)) {
                break;
            }
            doc = null;
        }


        // doc.get returns the first stored value of a field, or null when the document lacks it.
        if (doc != null) {
            dprops.dataSource = doc.get(_dataSourceFieldname);
            dprops.messageTo = doc.get(_messageToFieldname);
            dprops.creationDate = doc.get(_creationDateFieldname);
            dprops.documentType = doc.get(_documentTypeFieldname);
            dprops.rawDocumentSize = doc.get(_documentSizeFieldname);
        }

        return dprops;
    }

    /**
     * Simple holder for one document's stored values, set one by one in getDocProperties.
     */
    class DocumentProperties {
        String dataSource, messageTo, creationDate, documentType, rawDocumentSize;
    }
}
