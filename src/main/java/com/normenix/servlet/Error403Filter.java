/*
 * Answers every HTTP request with status 403 and a short text body. doFilter never calls the
 * chain, so no later filter or servlet runs for any request. Non-HTTP requests also stop here, but
 * with nothing written.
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

/**
 * This filter sends a 403 error (forbidden) for HTTP requests.
 */
public class Error403Filter implements Filter {

   private FilterConfig filterConfig = null;

   public void init(FilterConfig filterConfig) throws ServletException{
      this.filterConfig=filterConfig;
   }

   public void doFilter(ServletRequest request,ServletResponse response,FilterChain chain)throws IOException, ServletException {
      // Non-HTTP requests skip this block and still never reach the chain.
      if((request instanceof HttpServletRequest)) {
         HttpServletResponse httpResponse = (HttpServletResponse) response;
         // Status and content type are set before getWriter, so both apply to the body written
         // next.
         httpResponse.setStatus(403);
         httpResponse.setContentType(unscramble(""));
         response.getWriter().println(unscramble(""));
      }
   }

   public void destroy() {
      filterConfig = null;
   }

   /**
    * Decodes the scrambled string constants used by this class.
    */
   private static String unscramble(String s) {
      // Each character is XORed with a key chosen by its index modulo five.
      char[] chars = s.toCharArray();
      for (int i = 0; i < chars.length; i++) {
         int key;
         switch (i % 5) {
            case 0: key = 28; break;
            case 1: key = 109; break;
            case 2: key = 16; break;
            case 3: key = 68; break;
            default: key = 25; break;
         }
         chars[i] = (char) (chars[i] ^ key);
      }
      return new String(chars);
   }

}
