/*
 * Servlet filter that sets each request's character encoding to the charset from Env before
 * passing the request down the chain, so parameters are decoded with that charset.
 */
package com.normenix.servlet;

import com.normenix.util.Env;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Filter for UTF8 encoding.
 */
public class UTF8Filter implements Filter  {
 
 private FilterConfig filterConfig = null;
 private String charset = null;
 
 public void init(FilterConfig fc) throws ServletException {
  filterConfig = fc;
  charset = Env.getCharset(); 
 }
 
 public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
  if (charset != null) {
   try {
    // It must run before parameters or the body are read, or it has no effect.
    req.setCharacterEncoding(charset);
   } catch (UnsupportedEncodingException e) {
   }
  }
  
  chain.doFilter(req, res);
 }

 public void destroy() {
  filterConfig = null;
 }
}
