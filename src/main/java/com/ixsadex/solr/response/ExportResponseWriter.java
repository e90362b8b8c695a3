/*
 * Streams the stored field values of every document marked in per-segment bit sets, writing CSV or
 * JSON. write reads those bit sets and a hit count from the request context, builds one
 * FieldWriter per requested field from the schema, and writes the header. It then walks each index
 * segment and hands every marked document to writeDoc, which runs the field writers in fl order.
 * The field writers are inner classes that read the outer outputType and csvSeparator, so the
 * format chosen in init shapes every value, and quote applies that format's escaping.
 */
package com.ixsadex.solr.response;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.AtomicReader;
import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.util.FixedBitSet;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.response.QueryResponseWriter;
import org.apache.solr.response.SolrQueryResponse;
import org.apache.solr.schema.DateField;
import org.apache.solr.schema.FieldType;
import org.apache.solr.schema.IndexSchema;
import org.apache.solr.schema.SchemaField;
import org.apache.solr.schema.StrField;
import org.apache.solr.schema.TextField;
import org.apache.solr.schema.TrieDateField;
import org.apache.solr.schema.TrieDoubleField;
import org.apache.solr.schema.TrieFloatField;
import org.apache.solr.schema.TrieIntField;
import org.apache.solr.schema.TrieLongField;
import org.apache.solr.search.SolrIndexSearcher;
import org.apache.solr.search.SyntaxError;
import org.noggit.JSONUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExportResponseWriter implements QueryResponseWriter {

  private static final Logger logger = LoggerFactory.getLogger(ExportResponseWriter.class);

  /**
   * Compared exactly against "JSON" and "CSV". Any other value writes only the values, joined by
   * csvSeparator, with no header, line breaks or escaping.
   */
  private String outputType = "CSV";
  private String csvSeparator = ",";
  private final Charset UTF8_CHARSET = Charset.forName("UTF-8");

  /**
   * Both settings come from the writer's configuration arguments; a missing entry keeps the
   * defaults of CSV with a comma separator.
   */
  public void init(NamedList args) {
    String csvSep = (String) args.get("separator");
    if (csvSep != null) {
      csvSeparator = csvSep;
    }
    String format = (String) args.get("format");
    if (format != null) {
      outputType = format; 
    }
  }

  @Override
  public String getContentType(SolrQueryRequest req, SolrQueryResponse res) {
    // Every format other than "JSON", including unknown ones, is labelled text/csv.
    return (outputType.equals("JSON") ? "application/json" : "text/csv");
  }
  
  @Override
  public void write(Writer writer, SolrQueryRequest req, SolrQueryResponse res) throws IOException {
    // When the request has already failed, the stack trace becomes the whole body instead of any
    // data.
    Exception exception = res.getException();
    if(exception != null) {
      exception.printStackTrace(new PrintWriter(writer));
      return;
    }
    SolrIndexSearcher searcher = req.getSearcher();
    // Expects one bit set per index segment, in leaf order, and a "totalHits" count beside it,
    // both put in the request context before writing.
    FixedBitSet[] sets = (FixedBitSet[])req.getContext().get("export");
    Integer totalHitsValue = (Integer) req.getContext().get("totalHits");
    if(sets == null) {
      throw new IOException(new SyntaxError("xport RankQuery is required for xsort: rq={!xport}"));
    }
    
    int totalHits = totalHitsValue.intValue();

    SolrParams params = req.getParams();
    String fl = params.get("fl");
    if(fl == null) {
      throw new IOException(new SyntaxError("export field list (fl) must be specified."));
    }

    String[] fields = fl.split(",");
    // The set limits which stored fields are loaded per document. The array keeps fl order and
    // duplicates, so a field listed twice is written twice.
    HashSet<String> fieldSet = new HashSet();
    for(int i=0; i<fields.length; i++){
      fieldSet.add(fields[i]);
    }
    
    FieldWriter[] fieldWriters = getFieldWriters(fields, req.getSearcher());
    
    if (outputType.equals("JSON")) {
      writer.write("{\"numFound\":" + totalHits + ", \"docs\":[");
    } else if (outputType.equals("CSV")) {
      // The header lists field names in fl order with no line break after it. Each document row
      // begins with its own '\n', so the output has no final newline; fl=id,text gives the header
      // id,text.
      for (int i=0; i<fields.length; i++) {
        if (i > 0) {
          writer.write(csvSeparator);
        }
        writer.write(fields[i]);
      }
    }

    List<AtomicReaderContext> leaves = req.getSearcher().getTopReaderContext().leaves();
    boolean commaNeeded = false;
    for(int i=0; i<leaves.size(); i++) {

      // sets[i] must belong to leaves.get(i), because docId is numbered within that segment and is
      // loaded through the segment's own reader.
      DocIdSetIterator it = sets[i].iterator(); 
      AtomicReader reader = leaves.get(i).reader();

      int docId = -1;
      // The bit-set iterator signals the end with NO_MORE_DOCS.
      while((docId = it.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS) {
        if (outputType.equals("JSON")) {
          // commaNeeded lives outside the segment loop, so JSON objects stay comma-separated
          // across segment boundaries.
          if (commaNeeded) {
            writer.write(',');
          }
          writer.write('{');
        } else if (outputType.equals("CSV")) {
          writer.write('\n');
        }

        writeDoc(docId, fieldSet, reader, fieldWriters, sets[i], writer);

        if (outputType.equals("JSON")) {
          writer.write('}');
        }
        commaNeeded = true;
      }
    }

    if (outputType.equals("JSON")) {
      writer.write("]}");
    }

    writer.flush();
  }

  protected void writeDoc(int docId, 
                          Set fields,
                          AtomicReader reader, 
                          FieldWriter[] fieldWriters, 
                          FixedBitSet bitSet,
                          Writer out) throws IOException {
    // Loads only the stored fields named in fl, using the segment-local id.
    Document doc = reader.document(docId, fields);
    boolean needsSeparator = false;

    for (FieldWriter fieldWriter : fieldWriters) {
      // In JSON mode the members of an object are also joined by csvSeparator, so the default ','
      // is what keeps them valid JSON members.
      if (needsSeparator) {
        out.write(csvSeparator);
      }
      fieldWriter.write(doc, reader, out);
      needsSeparator = true;
    }
  }
  
  protected FieldWriter[] getFieldWriters(String[] fields, SolrIndexSearcher searcher) throws IOException {

    IndexSchema schema = searcher.getSchema();
    FieldWriter[] writers = new FieldWriter[fields.length];

    for(int i=0; i<fields.length; i++) {
      String field = fields[i];
      // Each field's writer follows its schema type; a multi-valued field wraps that writer so all
      // its stored values are gathered.
      SchemaField schemaField = schema.getField(field);
      boolean multiValued = schemaField.multiValued();
      FieldType fieldType = schemaField.getType();
      FieldWriter fw = getFieldWriter(field, fieldType);
      writers[i] = (multiValued ? new MultiFieldWriter(field, fw) : fw);
    }

    return writers;
  }

  private FieldWriter getFieldWriter(String field, FieldType fieldType) {
    // Checks run in this order. String and text types share one writer, and any other type is
    // logged and written through its stored string value.
    if (fieldType instanceof TrieIntField) {
      return new IntFieldWriter(field);      
    }
    else if (fieldType instanceof TrieLongField) {
      return new LongFieldWriter(field);
    }
    else if (fieldType instanceof TrieFloatField) {
      return new FloatFieldWriter(field);
    }
    else if (fieldType instanceof TrieDoubleField) {
      return new DoubleFieldWriter(field);
    }
    else if ((fieldType instanceof StrField) ||
        (fieldType instanceof TextField)) {
      return new StringFieldWriter(field);
    }
    else if ((fieldType instanceof TrieDateField) ||
        (fieldType instanceof DateField)) {
      return new DateFieldWriter(field);
    } else {
      logger.info("export Bad field requested "+field+" type = "+fieldType);
      return new StringFieldWriter(field);
    }
  }
  
  /**
   * In the JSON format a string or date value, or a missing value, is written as a quoted, escaped
   * JSON string. In CSV a value holding the separator or '"' is put in quotes, with '"' doubled.
   */
  private String quote(String value) {
    // With separator ',', the value a,b becomes "a,b" and say "hi" becomes "say ""hi""". Values
    // without either character pass through unchanged.
    if (outputType.equals("CSV") && (value.contains(csvSeparator) || value.contains("\""))) {
      return "\"" + value.replace("\"", "\"\"") + "\"";
    }
    return (outputType.equals("JSON") ? JSONUtil.toJSON(value) : value);
  }

  /**
   * Base of the per-field writers: a subclass turns one stored value into text in getString, and
   * write adds the JSON name prefix where needed.
   */
  protected abstract class FieldWriter  {
    protected String field;
    public abstract String getString(IndexableField f);
    public void write(Document doc, AtomicReader reader, Writer out) throws IOException {
      // A missing stored field yields null here, which each getString turns into an empty value.
      // In JSON the name is written first, as "id":.
      IndexableField f = doc.getField(field);      
      if (outputType.equals("JSON")) {
        out.write('\"');
        out.write(field);
        out.write('\"');
        out.write(':');        
      }

      out.write(getString(f));
    }
  }
  
  class IntFieldWriter extends FieldWriter {

    public IntFieldWriter(String field) {
      this.field = field;
    }

    public String getString(IndexableField f) {
      if(f == null){
        // A missing number is written as an empty string, so in JSON it appears as "" rather than
        // as a number.
        return quote("");
      }else{
        Number num = f.numericValue();
        return Integer.toString(num.intValue());
      }
    }
  }

  /**
   * Handles a multi-valued field by writing every stored value for the name through the wrapped
   * single-value writer.
   */
  class MultiFieldWriter extends FieldWriter {
    private FieldWriter fw;

    public MultiFieldWriter(String field, FieldWriter fw) {
      this.field = field;
      this.fw = fw;
    }

    /**
     * Values are joined by ',' rather than csvSeparator, and in CSV the joined list is quoted as one
     * value. A document without values writes nothing, or [] in JSON.
     */
    public String getString(IndexableField f) {
      return fw.getString(f);
    }

    public void write(Document doc, AtomicReader reader, Writer out) throws IOException {
      if (outputType.equals("JSON")) {
        out.write('\"');
        out.write(field);
        out.write('\"');
        out.write(':');
        out.write('[');      
      }

      boolean needsComma = false;
      StringBuilder values = new StringBuilder();
      // Scans every stored field of the document and keeps those whose name matches, in stored
      // order.
      List<IndexableField> fields = doc.getFields();
      for (IndexableField fld : fields) {
        if (fld.name().equals(field)) {
          if (needsComma) {
            values.append(',');
          }
          values.append(getString(fld));
          needsComma = true;
        }
      }
      // In JSON each element keeps the form its type writer gave it, with strings already quoted
      // and numbers bare, as in ["a","b"] or [1,2].
      out.write(outputType.equals("JSON") ? values.toString() : quote(values.toString()));

      if (outputType.equals("JSON")) {
       out.write("]");
      }
    }
  }

  class LongFieldWriter extends FieldWriter {

    public LongFieldWriter(String field) {
      this.field = field;
    }

    public String getString(IndexableField f) {
      if(f == null) {
        return quote("");
      }else {
        Number num = f.numericValue();
        return Long.toString(num.longValue());
      }
    }
  }

  class FloatFieldWriter extends FieldWriter {

    public FloatFieldWriter(String field) {
      this.field = field;
    }

    public String getString(IndexableField f) {
      if(f == null) {
        return quote("");
      }else {
        Number num = f.numericValue();
        // Float.toString switches to exponent form for very large or small values, for example
        // 1.0E10.
        return Float.toString(num.floatValue());
      }
    }
  }

  class DoubleFieldWriter extends FieldWriter {

    public DoubleFieldWriter(String field) {
      this.field = field;
    }

    public String getString(IndexableField f) {
      if(f == null){
        return quote("");
      }else{
        Number num = f.numericValue();
        return Double.toString(num.doubleValue());
      }
    }
  }

  class DateFieldWriter extends FieldWriter {

    public DateFieldWriter(String field) {
      this.field = field;
    }

    public String getString(IndexableField f) {
      if(f == null){
        return quote("");
      }else{
        // The stored number is taken as epoch milliseconds and printed in UTC to the second, so 0
        // gives 1970-01-01T00:00:00Z. A legacy DateField stores text instead, which it parses.
        // SimpleDateFormat is not thread-safe, which is why each call builds its own.
        Number num = f.numericValue();
        Date date = (num != null ? new Date(num.longValue()) : new DateField().toObject(f));
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return quote(sdf.format(date));
      }
    }
  }

  class StringFieldWriter extends FieldWriter {

    public StringFieldWriter(String field) {
      this.field = field;
    }

    public String getString(IndexableField f) {
      if(f == null){
        return quote("");
      }else{
        String value = f.stringValue();
        
        if (outputType.equals("CSV")) {
          // keep each document on a single CSV line
          value = value.replace('\n', ' ');
          value = value.replace('\r', ' ');
        }                
        
        // Round-trips through UTF-8, so a lone surrogate character, which cannot be encoded, comes
        // back as '?'. The result then goes through quote for the current format.
        return quote(new String(value.getBytes(UTF8_CHARSET), UTF8_CHARSET));
      }
    }
  }
}
