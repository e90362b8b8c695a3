/*
 * Integration tests that index two documents into a running Solr core and check, over plain HTTP,
 * the CSV, JSON and term-vector output of the export and term-vector endpoints, their error
 * messages, and two streaming client programs that split output into numbered files. The
 * class-level setup runs once, wiping the core and committing each document separately. The tests
 * only read the index. Every request goes through get, which returns the body whatever the
 * response status, and setup goes through post.
 */
package com.ixsadex.solr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.noggit.ObjectBuilder;

import com.ixsadex.solr.client.StreamingExportClient;
import com.ixsadex.solr.client.StreamingRequestClient;

/**
 * Runs against the Solr that Maven starts with this project's solr/ home, port 8983.
 */
public class SolrPluginIT {
  private static final String CORE = "http://localhost:8983/solr/collection1";
  /**
   * Asks for tf, df, positions, offsets and tf-idf, which fill the per-term columns checked below.
   */
  private static final String TV = "&tv.tf=true&tv.df=true&tv.positions=true&tv.offsets=true&tv.tf_idf=true";

  /** Two documents in two commits, so two index segments. */
  @BeforeClass
  public static void index() throws IOException {
    // Clears documents from earlier runs so that numFound and line counts are exact.
    post("{'delete':{'query':'*:*'}}");
    post("[{'id':'d1','text':'the quick brown fox\\njumps over the lazy fox','dataSource':'mail','messageTo':'ann',"
        + "'documentType':'memo','creationDate':'2015-01-02T03:04:05Z','documentSize':120,'size_l':9000000000,"
        + "'ratio_f':1.5,'weight_d':2.25,'sent_dt':'2015-01-02T03:04:05Z','tags_ss':['a','b']}]");
    // A separate post means a separate commit, hence a second segment; the source \\' becomes \'
    // and then, after post's replace, the JSON escape \", so the stored text is a "lazy" dog
    // sleeps.
    post("[{'id':'d2','text':'a \\'lazy\\' dog sleeps','documentSize':40}]");
  }

  @Test
  public void exportWritesTypedCsvColumns() throws IOException {
    // Columns follow fl order; d1's newline becomes a space, the two tags are joined by a comma
    // and quoted, d2's quotes are doubled, and its absent fields are empty.
    assertEquals("id,documentSize,size_l,ratio_f,weight_d,creationDate,sent_dt,tags_ss,text\n"
        + "d1,120,9000000000,1.5,2.25,2015-01-02T03:04:05Z,2015-01-02T03:04:05Z,\"a,b\",the quick brown fox jumps over the lazy fox\n"
        + "d2,40,,,,,,,\"a \"\"lazy\"\" dog sleeps\"",
        get("/export?q=*:*&fl=id,documentSize,size_l,ratio_f,weight_d,creationDate,sent_dt,tags_ss,text"));
  }

  @Test
  public void jsonExportOverTwoSegmentsParses() throws IOException {
    Map<String, Object> body = (Map<String, Object>) ObjectBuilder.fromJSON(
        get("/export?q=*:*&fl=id,text,documentSize,size_l,creationDate,tags_ss&wt=exportjson"));
    // noggit parses JSON integers as Long, hence 2L and 40L.
    assertEquals(2L, body.get("numFound"));
    List<Map<String, Object>> docs = (List<Map<String, Object>>) body.get("docs");
    assertEquals(2, docs.size());
    assertEquals("the quick brown fox\njumps over the lazy fox", docs.get(0).get("text"));
    assertEquals("2015-01-02T03:04:05Z", docs.get(0).get("creationDate"));
    assertEquals(Arrays.asList("a", "b"), docs.get(0).get("tags_ss"));
    assertEquals("d2", docs.get(1).get("id"));
    assertEquals("a \"lazy\" dog sleeps", docs.get(1).get("text"));
    assertEquals(40L, docs.get(1).get("documentSize"));
    // Absent single-valued fields come back as "", and an absent multivalued field as an empty
    // list.
    assertEquals("", docs.get(1).get("creationDate"));
    assertEquals("", docs.get(1).get("size_l"));
    assertEquals(Arrays.asList(), docs.get(1).get("tags_ss"));
  }

  @Test
  public void exportTVGivesIndexWideDf() throws IOException {
    String body = get("/exportTV?q=*:*");
    // Eleven rows: d1's seven distinct terms plus d2's four.
    assertEquals(11, body.split("\n").length);
    // Columns are id, term, positions, start offsets, end offsets, tf, df and tf-idf, with terms
    // sorted within a document. For fox, positions are 3 and 8, starts are 16 and 40 ("the quick
    // brown fox\n" is 20 characters), tf is 2, df is 1 and tf-idf is 2/1 = 2.0.
    assertTrue(body.startsWith("d1,brown,{2},{10},{15},1,1,1.0\nd1,fox,{3,8},{16,40},{19,43},2,1,2.0\n"));
    // lazy is in both documents, which sit in different segments, so df is 2 and tf-idf is 1/2 =
    // 0.5: df counts the whole index.
    assertTrue(body.contains("\nd1,lazy,{7},{35},{39},1,2,0.5\n"));
    assertTrue(body.contains("\nd2,lazy,{1},{3},{7},1,2,0.5\n"));
  }

  @Test
  public void termVectorCsvWritersAddStoredFields() throws IOException {
    String csv = get("/tvrh?q=*:*&fl=id,text&wt=csv" + TV);
    assertEquals(11, csv.split("\n").length);
    // Stored fields wrap the term columns: dataSource, messageTo and creationDate as epoch
    // milliseconds before them, documentType and documentSize after. d2's absent fields print
    // null, and its date prints empty.
    assertTrue(csv.startsWith("d1,mail,ann,1420167845000,brown,{2},{10},{15},1,1,1.0,memo,120\n"));
    assertTrue(csv.contains("\nd2,null,null,,lazy,{1},{3},{7},1,2,0.5,null,40\n"));
    assertEquals(csv, get("/tvrh?q=*:*&fl=id,text&wt=pivotalcsv" + TV));
    // d2's vector (tv.docIds) beside a result list of d1 alone, with positions and no offsets
    String other = get("/tvrh?q=id:d1&fl=id,text&wt=csv&tv.docIds=1&tv.tf=true&tv.positions=true");
    // The row for d2 appears although only d1 matched. With no offsets requested, the offset
    // braces are empty, df and tf-idf are blank, and documentSize prints null though d2 stores 40.
    assertTrue(other.startsWith("d2,null,null,,a,{0},{},{},1,,,null,null\n"));
    assertEquals(other, get("/tvrh?q=id:d1&fl=id,text&wt=pivotalcsv&tv.docIds=1&tv.tf=true&tv.positions=true"));
  }

  @Test
  public void writersAnswerWithTheirOwnErrors() throws IOException {
    // Only substrings are checked, so the surrounding error format can vary.
    assertTrue(get("/export?q=*:*").contains("export field list (fl) must be specified"));
    assertTrue(get("/select?q=*:*&fl=id&wt=export").contains("xport RankQuery is required"));
    assertTrue(get("/select?q=*:*&wt=tvexport").contains("Bit sets are NULL - must use xport QParser!"));
  }

  @Test
  public void exportClientSplitsIntoNumberedFilesWithSchemaLine() throws IOException {
    String prefix = new File("target", "out").getPath();
    StreamingExportClient.main(new String[] {"-file", prefix, "-nLines", "5", "-writeSchema", "true"});
    List<String> first = read(prefix + "_0.csv");
    assertEquals(5, first.size());
    assertEquals("d1,brown,{2},{10},{15},1,1,1.0", first.get(0));
    assertEquals(6, read(prefix + "_1.csv").size());
    // The third file holds the first file's opening row followed by d2's last term, sleeps.
    assertEquals(Arrays.asList(first.get(0), "d2,sleeps,{3},{13},{19},1,1,1.0"), read(prefix + "_2.csv"));
    assertFalse(new File(prefix + "_3.csv").exists());
  }

  @Test
  public void requestClientSplitsIntoNumberedFiles() throws IOException {
    String prefix = new File("target", "tv").getPath();
    StreamingRequestClient.main(new String[] {"-file", prefix, "-nLines", "5"});
    assertEquals(5, read(prefix + "_0.csv").size());
    assertEquals(5, read(prefix + "_1.csv").size());
    // Eleven rows at five per file give files of 5, 5 and 1 lines, numbered from _0, so no _3
    // exists.
    assertEquals(Arrays.asList("d2,null,null,,sleeps,{3},{13},{19},1,1,1.0,null,40"), read(prefix + "_2.csv"));
    assertFalse(new File(prefix + "_3.csv").exists());
  }

  private static List<String> read(String file) throws IOException {
    return Files.readAllLines(new File(file).toPath());
  }

  private static String get(String path) throws IOException {
    try (CloseableHttpClient client = HttpClients.createDefault()) {
      // The status is not checked, so error responses come back as text for the error test.
      return EntityUtils.toString(client.execute(new HttpGet(CORE + path)).getEntity(), "UTF-8");
    }
  }

  /** Posts a JSON update, written with ' for ", and commits it. */
  private static void post(String json) throws IOException {
    try (CloseableHttpClient client = HttpClients.createDefault()) {
      HttpPost request = new HttpPost(CORE + "/update?commit=true");
      // Every ' becomes ", so a literal quote in data must be written as \\' in the source to end
      // up as the JSON escape \".
      request.setEntity(new StringEntity(json.replace('\'', '"'), ContentType.APPLICATION_JSON));
      EntityUtils.consume(client.execute(request).getEntity());
    }
  }
}
