/*
 * Fetches one Solr handler response over HTTP and copies its text lines into numbered CSV files,
 * then prints how long the run took. main first calls constructSolrURL, which also sets the static
 * nLinesPerFile and writeSchemaLine from the arguments, so it must run before the copy loop. Each
 * getFileWriter call opens the next file and advances the shared nFiles counter, which the timing
 * report divides by.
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

public class StreamingExportClient {
  private static String defaultHandler = "exportTV";
  private static String defaultFields = "id,text";
  private static String defaultQuery = "*:*";
  private static String defaultCollection = "collection1";
  private static String defaultHost = "localhost";
  private static String defaultPort = "8983";
  private static String outputFile = null;
  /**
   * Count of files opened so far; it numbers the next file name and divides the elapsed time per
   * file.
   */
  private static int nFiles = 0;
  /**
   * Response lines per output file, ten unless -nLines gives another count.
   */
  private static int nLinesPerFile = 10;
  private static boolean writeSchemaLine = false;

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
      String firstLine = null;
      int n = 0;
      while ((line = reader.readLine()) != null) {
        fw.write(line); fw.write("\n");
        if (firstLine == null) {
          firstLine = line;
        }
        n += 1;
        if (n % nLinesPerFile == 0) {
          fw.close();
          fw = getFileWriter(args);
          if (writeSchemaLine) {
            fw.write(firstLine); fw.write("\n");
          }
        }
      }
      fw.close();
       
      responseStream.close();
     
    }
    catch (Throwable e) {
      // Any failure is printed with its stack trace, and the timing report below still runs.
      System.out.println("Got Exception: " + e);
      e.printStackTrace();
    }

    long endTime = System.currentTimeMillis();
    // Whole seconds are split into hh:mm:ss, and the fraction comes from the double. For example,
    // 3725432 ms gives 01:02:05 plus ".432".
    long secs = ((endTime - startTime) / 1000);
    double fractionalSecs = (endTime - startTime) / 1000.0;
    double secsPerFile = (endTime - startTime) / (1000.0 * nFiles);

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
    String requestHandler = defaultHandler;
    String query = defaultQuery;
    String fields = defaultFields;
    String collection = defaultCollection;
    String host = defaultHost;
    String port = defaultPort;

    // Arguments are read as flag/value pairs at even indexes. Unknown flags are skipped, a
    // trailing unpaired argument is ignored, and a repeated flag keeps its last value.
    if (args.length > 0) {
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
        else if (args[i].equals("-handler")) {
          requestHandler = args[i+1];
        }
        else if (args[i].equals("-nLines")) { 
          nLinesPerFile = Integer.parseInt(args[i+1]);
          System.out.println("nLinesPerFile = " + nLinesPerFile);
        }
        else if (args[i].equals("-writeSchema")) {
          writeSchemaLine = (args[i+1].equalsIgnoreCase("true"));
        }
      }
    }

    String url = "http://" + host + ":" + port + 
        "/solr/" + collection + "/" + requestHandler + "?q=" + query + "&fl=" + fields;

    System.out.println("using URL = " + url);

    return url;
  }

  /**
   * Each call scans for -file and opens prefix_N.csv, taking N from nFiles before incrementing it,
   * so -file out gives out_0.csv, then out_1.csv. Without -file it returns null.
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
   * Pads to two digits: 5 becomes "05", while 12 or 100 stay unchanged.
   */
  private static String format(long num) {
    if (num >= 10) {
      return Long.toString(num);
    }
    return "0" + Long.toString(num);
  }

  /**
   * Keeps the decimal point and the digits after it, so 3725.432 gives ".432".
   */
  private static String format(double fractionalSecs) {
    String st = Double.toString(fractionalSecs);
    return st.substring(st.indexOf("."));
  }

}
