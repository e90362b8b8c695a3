/*
 * Exports term vectors straight from the index, writing one text line per term of each selected
 * document without reading the response values. write needs the request context to hold an export
 * array of bit sets, one per index segment in leaf order, plus a totalHits count. It walks each
 * segment's set bits, reads that document's term vector for the configured field and its unique
 * key via getDocProperties, and writes the key, the term, brace-wrapped positions and offsets, the
 * frequency, the document frequency and their ratio. init must run first. Any failure on a
 * document ends the whole write with an IOException.
 */
package com.ixsadex.solr.response;

import java.io.IOException;
import java.io.Writer;
import java.util.HashSet;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.AtomicReader;
import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.DocsAndPositionsEnum;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.FixedBitSet;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.response.QueryResponseWriter;
import org.apache.solr.response.SolrQueryResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes one CSV line per term of each exported document's term vector, with the term's
 * positions, offsets, frequency, document frequency and frequency / document frequency ratio.
 */
public class PivotalTermVectorExportResponseWriter implements QueryResponseWriter {
    private static final transient Logger LOG = LoggerFactory.getLogger(PivotalTermVectorExportResponseWriter.class);

    private static final String OPEN_BRACKET = "{";
    private static final String CLOSE_BRACKET = "}";

    private String _csvSeparator = ",";
    private String _fieldsToReturn;

    private String _dataSourceFieldname;
    private String _messageToFieldname;
    private String _creationDateFieldname;
    private String _documentTypeFieldname;
    private String _documentSizeFieldname;

    private String _termVectorField;

    /**
     * Stored fields to load; built in init, grown by getDocProperties and kept for the writer's
     * lifetime.
     */
    private HashSet<String> fnames;


    @Override
    public void write(final Writer writer, SolrQueryRequest request, SolrQueryResponse response) throws IOException {

        LOG.debug("Write...");
        // Bit set i covers segment i of leaves, and its set bits are doc ids local to that
        // segment.
        FixedBitSet[] sets = (FixedBitSet[]) request.getContext().get("export");
        Integer th = (Integer) request.getContext().get("totalHits");


        // Checked before anything is written, so a request without the bit sets produces no
        // partial output.
        if(sets == null) {
            throw new IOException("Bit sets are NULL - must use xport QParser!");
        }
        int totalDocs = th.intValue();

        // Segments come in the same order as the bit sets; the loop below needs sets to have at
        // least this many entries.
        List<AtomicReaderContext> leaves = request.getSearcher().getTopReaderContext().leaves();
        String uniqueKeyField = request.getSearcher().getCore().getLatestSchema().getUniqueKeyField().getName();

        int count = 0;
        // Declared outside both loops so vector.iterator can reuse one enum across all documents
        // and segments.
        TermsEnum termsEnum=null;

        for (int i = 0; i < leaves.size(); i++) {

            DocIdSetIterator it = sets[i].iterator();
            AtomicReader reader = leaves.get(i).reader();
            int docId = -1;

            // docId is local to this segment and goes straight to the same segment's reader.
            while ((docId = it.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS) {
                LOG.debug("docId " + docId);


                try {
                    // Null when the document has no term vector for the field, and then no lines
                    // are written for it.
                    Terms vector = reader.getTermVector(docId, _termVectorField);

                    if (vector != null) {
                        termsEnum = vector.iterator(termsEnum);

                        if (termsEnum != null) {
                            LOG.debug("got termsEnum ");

                           // get fields
                           final DocumentProperties dProps = getDocProperties(reader, uniqueKeyField, docId);

                           BytesRef text;
                           int freq = 0;
                           int df = 0;
                           DocsAndPositionsEnum dpEnum = null;

                           while ((text = termsEnum.next()) != null) {
                                  String term = text.utf8ToString();
                                  LOG.debug("Got term = " + term);

                                  try {
                                        // On a term vector, totalTermFreq is the term's count
                                        // within this single document, e.g. 2 for a word that
                                        // occurs twice.
                                        freq = (int) termsEnum.totalTermFreq();
                                     } catch (Throwable fth) {
                                      freq = 0; // fall back to no frequency data
                                      LOG.error("Got exception 1 " + fth);
                                    }

                                  StringBuffer oneCSVLine = new StringBuffer();
                                  oneCSVLine.append(dProps.documentId);
                                  oneCSVLine.append(_csvSeparator).append(term);


                                  StringBuffer listOfPositions = new StringBuffer();
                                  StringBuffer listOfOffsetBegin = new StringBuffer();
                                  StringBuffer listOfOffsetEnd = new StringBuffer();

                                  // positions and offsets are only read when the term has a frequency
                                  if (freq > 0)  {
                                      // Reuses dpEnum between terms; Lucene returns null here when
                                      // the vector holds no positions, leaving the brace lists
                                      // empty.
                                      dpEnum = termsEnum.docsAndPositions(null, dpEnum);

                                      if (dpEnum != null) {
                                          dpEnum.nextDoc();
                                          LOG.debug("got dbEnum. freq = " + freq);
                                           // Reads exactly freq positions in order; each start and
                                           // end offset belongs to the same position and is -1
                                           // when the vector stores no offsets.
                                           for (int k = 0; k < freq; k++) {
                                               int pos = dpEnum.nextPosition();
                                               LOG.debug("pos = " + pos);

                                               listOfPositions.append(Integer.toString(pos));
                                               listOfOffsetBegin.append(Integer.toString(dpEnum.startOffset()));
                                               listOfOffsetEnd.append(Integer.toString(dpEnum.endOffset()));

                                               // Commas go only between entries, e.g. positions 2
                                               // and 9 with offsets 10-15 and 48-53 give {2,9},
                                               // {10,48} and {15,53}.
                                               if (k != freq-1) {
                                                   listOfPositions.append(",");
                                                   listOfOffsetBegin.append(",");
                                                   listOfOffsetEnd.append(",");
                                               }
                                           }
                                      }

                                  }

                                  // The brace columns are written on every line, as {} when freq
                                  // is 0 or no positions were read, so each line keeps eight
                                  // columns.
                                  oneCSVLine.append(_csvSeparator).append(OPEN_BRACKET).append(listOfPositions).append(CLOSE_BRACKET);
                                  oneCSVLine.append(_csvSeparator).append(OPEN_BRACKET).append(listOfOffsetBegin).append(CLOSE_BRACKET);
                                  oneCSVLine.append(_csvSeparator).append(OPEN_BRACKET).append(listOfOffsetEnd).append(CLOSE_BRACKET);

                                  // Counted across the whole index, as Solr's TermVectorComponent does.
                                  df = request.getSearcher().getIndexReader().docFreq(new Term(_termVectorField, text));
                                  LOG.debug("got to term vector values ...");

                                  oneCSVLine.append(_csvSeparator).append(Integer.toString(freq));
                                  oneCSVLine.append(_csvSeparator).append(Integer.toString(df));


                                  // tf_idf calculation
                                  double tfIdfVal = (double) freq / df;

                                  // The ratio is freq divided by df in floating point, e.g. freq 2
                                  // and df 7 give 0.2857142857142857, while freq 0 with df 7 gives
                                  // 0.0.
                                  oneCSVLine.append(_csvSeparator).append(Double.toString(tfIdfVal));

                                  writer.write(oneCSVLine.toString());
                                  writer.write("\n");

                           }
                        }

                    }

                    count++;
                } catch (Throwable error) {
                    // Any Throwable for this document, including a writer failure, is logged and
                    // rethrown as an IOException that ends the whole write; lines already written
                    // stay in the output.
                    LOG.error("Got Exception 2 " + error);
                    throw new IOException(error);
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
        // The comma stays unless a separator argument is given; the other settings stay null when
        // absent.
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
     * Loads only the fields in fnames and fills just documentId; the other properties stay null.
     */
    private DocumentProperties getDocProperties(IndexReader reader, String uniqueKeyField, int docId) throws IOException {
        DocumentProperties dprops = new DocumentProperties();

        // Adding the key name again on each call leaves the set unchanged after the first time.
        fnames.add(uniqueKeyField);

        Document doc = reader.document(docId,fnames);

        if (doc != null) {
             dprops.documentId = doc.get(uniqueKeyField);
        }

        // Logs all six properties through toString, with unset ones shown as null.
        LOG.debug("got a Document: " + dprops.toString());

        return dprops;
    }

    class DocumentProperties {
        String documentId, dataSource, messageTo, creationDate, documentType, rawDocumentSize;

        /**
         * Joins the six fields with commas; within this writer it only feeds the debug log.
         */
        @Override
        public String toString() {
            return documentId + "," + dataSource + "," + messageTo + "," + creationDate + "," + documentType + "," + rawDocumentSize;
        }
    }
}
