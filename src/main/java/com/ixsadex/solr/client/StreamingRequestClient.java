/*
 * Sends one GET request to a Solr collection's stream path and copies the response, line by line,
 * into numbered CSV files of nLinesPerFile lines each, then reports the elapsed time.
 * constructSolrURL reads the arguments and also sets the static nLinesPerFile, so it runs first.
 * getFileWriter opens each file and advances nFiles, which names the files and sets the time per
 * file.
 */
package com.ixsadex.solr.client;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;

public class StreamingRequestClient {
  private static String defaultFormat = "csv";
  private static String defaultHandler = "tvrh";
  private static String defaultFields = "id,text";
  private static String defaultQuery = "*:*";
  private static String defaultCollection = "collection1";
  private static String defaultHost = "localhost";
  private static String defaultPort = "8983";
  private static String outputFile = null;
  /**
   * Files opened so far; it supplies the number in each new file name and is the divisor for time
   * per file.
   */
  private static int nFiles = 0;
  /**
   * Lines per output file, ten unless -nLines gives another count.
   */
  private static int nLinesPerFile = 10;

  public static void main(String[] args) {

    String solrURL = constructSolrURL(args);

    // Timekeeping stuff
    long startTime = System.currentTimeMillis();

    try {

      DefaultHttpClient httpClient = new DefaultHttpClient();

      // now fire the "fetch" request
      HttpGet getMethod = new HttpGet(solrURL);
      BasicHttpContext httpContext = new BasicHttpContext();
      HttpResponse httpResp = httpClient.execute(getMethod, httpContext);

      HttpEntity entity = httpResp.getEntity();
      InputStream responseStream = entity.getContent();
      BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream));

      // write to file
      FileWriter fw = getFileWriter(args);
      String line = null;
      int n = 0;
      // No header line is repeated here: with 10 lines per file and 25 response lines, _0 and _1
      // get 10 lines each and _2 gets the last 5.
      while ((line = reader.readLine()) != null) {
        fw.write(line); fw.write("\n");
        n += 1;
        if (n % nLinesPerFile == 0) {
          fw.close();
          // The next file is opened as soon as a block fills, even if no more lines follow.
          fw = getFileWriter(args);
        }
      }
      if (fw != null) {
        fw.close();
      }
      
      responseStream.close();
     
    }
    catch (Exception e) {
      // Failures print only the message, without a stack trace, and the timing report still runs.
      System.out.println("Got Exception: " + e);
    }

    long endTime = System.currentTimeMillis();
    long secs = ((endTime - startTime) / 1000);
    double fractionalSecs = (endTime - startTime) / 1000.0;
    // The divisor counts every file opened, including one opened after a final full block of
    // lines.
    double secsPerFile = (endTime - startTime) / (1000.0 * nFiles);

    // For example, 125000 ms gives secs 125, then minutes 2 and secs 5, with hours 0, printed as
    // 00:02:05.0.
    long minutes = secs / 60;
    secs -= minutes*60;
    long hours = minutes / 60;
    minutes -= hours*60;

    System.out.println("NFiles | Total Time (hh:mm:ss.ss)");
    System.out.println(Integer.toString(nFiles) + " | " + format(hours) + ":" + format(minutes) + 
        ":" + format(secs) + format(fractionalSecs));
    System.out.println("Time per file = " + Double.toString(secsPerFile) + " seconds");

  }

  private static String constructSolrURL(String[] args) {

    // Define Solr URL
    String responseFormat = defaultFormat;
    String requestHandler = defaultHandler;
    String query = defaultQuery;
    String fields = defaultFields;
    String collection = defaultCollection;
    String host = defaultHost;
    String port = defaultPort;
    // Five rows unless -rows is passed; the value goes straight into the rows parameter that
    // limits how many documents Solr returns.
    String rows = "5";

    if (args.length > 0) {
      // Flags are read in pairs from even indexes. Unrecognised flags are skipped, a lone final
      // argument is ignored, and a later repeat of a flag overrides an earlier one.
      for (int i = 0; i < args.length-1; i += 2) {
        if (args[i].equals("-solrHost")) {
          host = args[i+1];
        }
        else if (args[i].equals("-solrPort")) {
          port = args[i+1];
        }
        else if (args[i].equals("-query")) {
          query = args[i+1];
        }
        else if (args[i].equals("-collection")) {
          collection = args[i+1];
        }
        else if (args[i].equals("-fields")) {
          fields = args[i+1];
        }
        else if (args[i].equals("-format")) {
          responseFormat = args[i+1];
        }
        else if (args[i].equals("-handler")) {
          requestHandler = args[i+1];
        }
        else if (args[i].equals("-rows")) {
          rows = args[i+1];
        }
        else if (args[i].equals("-nLines")) { 
          nLinesPerFile = Integer.parseInt(args[i+1]);
          System.out.println("nLinesPerFile = " + nLinesPerFile);
        }
      }
    }

    String url = "http://" + host + ":" + port + 
        "/solr/stream/" + collection + "/" + requestHandler + "?q=" + query + "&fl=" + fields + "&wt=" + responseFormat + "&rows=" + rows;
    // Only the tvrh handler gets term vector parameters, asking for term frequency, document
    // frequency, positions, offsets and tf-idf for each term.
    if (requestHandler.equals("tvrh")) {
      url += "&tv.tf=true&tv.df=true&tv.positions=true&tv.offsets=true&tv.tf_idf=true";
    }
    return url;
  }

  /**
   * Opens prefix_N.csv for the -file prefix, taking N from nFiles and then incrementing it, so
   * -file out gives out_0.csv, then out_1.csv. With no -file flag it returns null.
   */
  private static FileWriter getFileWriter(String[] args) throws IOException {
    for (int i = 0; i < (args.length - 1); i += 2) {
      if (args[i].equals("-file")) {
        return new FileWriter(args[i+1] + "_" + Integer.toString(nFiles++) + ".csv");
      }
    }
    return null;
  }

  /**
   * Two-digit padding: 7 prints as "07", and 10 or more prints unchanged.
   */
  private static String format(long num) {
    if (num >= 10) {
      return Long.toString(num);
    }
    return "0" + Long.toString(num);
  }

  /**
   * Returns the point and the digits after it, for example ".0" for 125.0.
   */
  private static String format(double fractionalSecs) {
    String st = Double.toString(fractionalSecs);
    return st.substring(st.indexOf("."));
  }

}
