package com.elrero.opensslwrapper;

import android.text.TextUtils;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.ProtocolException;
import org.apache.http.RequestLine;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.entity.EntityDeserializer;
import org.apache.http.impl.entity.StrictContentLengthStrategy;
import org.apache.http.impl.io.HttpResponseParser;
import org.apache.http.impl.io.SocketInputBuffer;
import org.apache.http.io.HttpMessageParser;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicLineFormatter;
import org.apache.http.message.BasicLineParser;
import org.apache.http.message.BasicRequestLine;
import org.apache.http.message.LineFormatter;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.RequestContent;
import org.apache.http.util.CharArrayBuffer;

/**
 * Helper to execute HTTP requests over an {@link SSLSocket}.
 */
public final class HttpHelper {

  /** Line separator */
  private final static byte[] CRLF = new byte[] { '\r', '\n' };

  /**
   * Milliseconds to wait before reading, used only with short socket timeouts.
   */
  private final static int DELAY_BEFORE_READ = 100;

  private HttpHelper() {
    // cannot be instantiated
  }

  /**
   * Returns true if the server is allowed by the protocol to include a body in the response.
   * 
   * @param request the request that triggered the response.
   * @param response the response headers
   * @return true if the server may include a body in this response
   */
  private static boolean canResponseHaveBody(HttpRequest request, HttpResponse response) {
    // Responses to HEAD never carry a body, whatever the status.
    if ("HEAD".equalsIgnoreCase(request.getRequestLine().getMethod())) {
      return false;
    }

    // 1xx, 204 (no content), 205 (reset content) and 304 (not modified) responses carry no body
    final int statusCode = response.getStatusLine().getStatusCode();
    return statusCode >= HttpStatus.SC_OK && statusCode != HttpStatus.SC_NO_CONTENT
        && statusCode != HttpStatus.SC_NOT_MODIFIED && statusCode != HttpStatus.SC_RESET_CONTENT;
  }

  /**
   * Executes the given request using the given socket and parameters. It sends the HTTP request
   * and reads the response headers; the body, if any, is available as a stream through the
   * entity of the returned response.
   * 
   * @param socket the socket that should be used to connect
   * @param request the request to execute
   * @param params the parameters for this request (may be <code>null</code>)
   * @return The response without reading the body of the response.
   * @throws IOException in case of an I/O error
   * @throws MethodNotSupportedException in case of an unsupported request method
   * @throws ProtocolException in case of HTTP protocol error
   */
  public static HttpResponse executeHttpRequest(SSLSocket socket, HttpRequest request, HttpParams params)
      throws IOException,
      MethodNotSupportedException,
      ProtocolException, org.apache.http.HttpException {
    // Whether given or new, params are forced to HTTP/1.1, ISO-8859-1 content and a fixed user
    // agent.
    if (params == null) {
      // default parameters
      params = new BasicHttpParams();
    }
    HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
    HttpProtocolParams.setContentCharset(params, HTTP.ISO_8859_1);
    HttpProtocolParams.setUserAgent(params, "ExampleVendor/OpenSSLWrapper (Dalvik VM)");
    final LineFormatter fmt = BasicLineFormatter.DEFAULT;
    request.setParams(params);
    final OutputStream out = socket.getOutputStream();
    CharArrayBuffer lineBuf = new CharArrayBuffer(128);
    final HttpRequestBase requestBase = (HttpRequestBase) request;
    final RequestLine requestLine = request.getRequestLine();
    // The request line carries only the path and query, still encoded, not the absolute URI; an
    // empty path is sent as "/" and an empty query adds no "?".
    String path = TextUtils.isEmpty(requestBase.getURI().getRawPath()) ? "/" : requestBase.getURI().getRawPath();
    String query = requestBase.getURI().getRawQuery();
    String pathAndQuery;
    if (!TextUtils.isEmpty(query)) {
      pathAndQuery = path + "?" + query;
    } else {
      pathAndQuery = path;
    }
    final BasicRequestLine newRequestLine =
        new BasicRequestLine(requestLine.getMethod(), pathAndQuery,
            request.getProtocolVersion());
    fmt.formatRequestLine(lineBuf, newRequestLine);

    lineBuf.append(CRLF, 0, CRLF.length);
    out.write(new String(lineBuf.toCharArray()).getBytes("UTF-8"));
    lineBuf.clear();
    // Host comes from the socket's peer host name, not from the request URI.
    fmt.formatHeader(lineBuf, new BasicHeader(HTTP.TARGET_HOST, socket
        .getInetAddress().getHostName()));
    lineBuf.append(CRLF, 0, CRLF.length);

    out.write(new String(lineBuf.toCharArray()).getBytes("UTF-8"));
    lineBuf.clear();

    fmt.formatHeader(lineBuf, new BasicHeader(HTTP.USER_AGENT, HttpProtocolParams
        .getUserAgent(params)));
    lineBuf.append(CRLF, 0, CRLF.length);
    out.write(new String(lineBuf.toCharArray()).getBytes("UTF-8"));
    // Adds the Content-Length or Transfer-Encoding headers from the entity before the headers are
    // written.
    new RequestContent().process(request, null);
    final org.apache.http.HeaderIterator iter = request.headerIterator();
    while (iter.hasNext()) {
      lineBuf.clear();
      fmt.formatHeader(lineBuf, (Header) iter.next());
      lineBuf.append(CRLF, 0, CRLF.length);
      out.write(new String(lineBuf.toCharArray()).getBytes("UTF-8"));
    }
    // The empty line ends the headers; the body, if any, follows.
    out.write(CRLF);

    if (request instanceof HttpEntityEnclosingRequest) {
      HttpEntity httpEntity = ((HttpEntityEnclosingRequest) request).getEntity();
      if (httpEntity != null) {
        httpEntity.writeTo(out);
      }
    }

    // Wait briefly before reading when the socket timeout is shorter than the delay
    final int soTimeout = socket.getSoTimeout();
    // A timeout of zero means no timeout and gives no wait. Otherwise, for example with 50 ms, the
    // thread sleeps 100 ms before reading.
    if (0 != soTimeout && soTimeout < DELAY_BEFORE_READ) {
      try {
        Thread.sleep(DELAY_BEFORE_READ);
      } catch (final InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
    // Reads through an 8 KB buffer over the socket; the same buffer later feeds the body.
    final SocketInputBuffer inBuf = new SocketInputBuffer(socket, 8192, params);

    final HttpMessageParser parser =
        new HttpResponseParser(inBuf, BasicLineParser.DEFAULT, new DefaultHttpResponseFactory(),
            params);

    final HttpResponse response = (HttpResponse) parser.parse();
    // The body is left unread; it is streamed from inBuf through the entity, with its length taken
    // from the headers.
    if (canResponseHaveBody(request, response)) {
      HttpEntity entity = new EntityDeserializer(
          new StrictContentLengthStrategy()).deserialize(inBuf, response);
      response.setEntity(entity);
    }

    return response;
  }
}
