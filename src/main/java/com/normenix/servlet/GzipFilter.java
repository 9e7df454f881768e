/*
 * Compresses HTTP responses for clients whose request header names the encoding. It does this by
 * passing a GzipResponseWrapper down the chain in place of the real response. The wrapper is
 * closed afterward so buffered output is flushed and the compressed data finished. Requests
 * without the header get the response unchanged.
 */
package com.normenix.servlet;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GzipFilter implements Filter 
{
  protected static final String ACCEPT_ENCODING_HEADER="";
  protected static final String GZIP_ENCODING_HEADER="";
  
  private static final String ENCODING_CONSTANT="";
	private FilterConfig filterConfig=null;

  public GzipFilter() 
  {
  }

  public void init(FilterConfig filterConfig) throws ServletException 
  {
    this.filterConfig=filterConfig;
  }

  public void doFilter(ServletRequest req,ServletResponse res,FilterChain filterChain)  throws IOException, ServletException 
  {
    // A request that is not HTTP returns here without the chain being called.
    if (req instanceof HttpServletRequest == false) 
      return;
    HttpServletRequest request = (HttpServletRequest) req;
    HttpServletResponse response = (HttpServletResponse) res;
    String ae = request.getHeader(decode(""));
    
    // indexOf matches the token anywhere in the header value, such as inside a comma-separated
    // list. A missing header gives false.
    boolean gz = (ae!=null && ae.indexOf(decode(""))!=-1);
    
    if (gz) 
    {
      GzipResponseWrapper gzipResponse = new GzipResponseWrapper(response);
      try 
      {
        filterChain.doFilter(req,gzipResponse);
      } finally 
        {
          // The finally block makes the wrapper close even when a later filter or the servlet
          // throws.
          gzipResponse.close();
        }
    } else 
        filterChain.doFilter(req,res);
  }

  public void destroy() {
    filterConfig = null;
  }

  // Decodes an obfuscated string constant
  private static String decode(String s)
  {
    // Each char is XORed with a key chosen by its index mod 5, so indexes 0 and 5 both use 29.
    // Running the result through again restores the input.
    char[] chars=s.toCharArray();
    for (int i=0; i < chars.length; i++)
    {
      int key;
      switch (i % 5)
      {
        case 0: key=29; break;
        case 1: key=120; break;
        case 2: key=34; break;
        case 3: key=36; break;
        default: key=87; break;
      }
      chars[i]=(char) (chars[i] ^ key);
    }
    return new String(chars);
  }
}
