package com.normenix.mail;

import com.normenix.util.Env;
import com.normenix.util.FileUtil;
import com.normenix.util.Reloadable;
import com.normenix.util.log.Log;

import java.io.IOException;

/**
* Subject and body template for mail.
*/

public class EmailTemplate extends Reloadable
{

   private String subject;
   private String body;
   
   private String address;
   
   //True if template was loaded from file.
   private boolean loadedFromFile = false;
   
   //If attachment marker was found in body
   private boolean attachmentFlag = false;
   
   private static final String placeholder = "";

   private static final EmailTemplate instance = new EmailTemplate();

   public static boolean bypass = false;
   
   private EmailTemplate()
   {
      init();
   }  //EmailTemplate()


   protected void init()
   {
      loadFromFile(
         decodeString(""), 
         decodeString(""));
   }  //init()
   
   
   public static final EmailTemplate getInstance() 
   {
       if (instance.isExpired())
         instance.reload();
              
       return instance;
   }  //getInstance()


   public static void invalidate() 
   {
       instance.setExpired();
   }  //invalidate()


   protected EmailTemplate(String address, String subject, String body)
   {
      this.address = normalizeAddress(address);
      
      //Ensure subject is on one line
      this.subject = firstLine(subject);
      
      this.body = stripAttachmentMarker(body);
   }  //EmailTemplate()
   

   public String getSubject() 
   {
      return this.subject == null ? instance.subject : this.subject;
   }  //getSubject()


   public String getBody() 
   {
      return this.body == null ? instance.body : this.body;
   }  //getBody()


   public String getAddress() 
   {
      return this.address;
   }  //getAddress()


   //Template as it was loaded from file?
   public boolean isDefault()
   {
      return loadedFromFile || (address == null && subject == null && body == null);
   }  //isDefault()
   
   
   //Pseudo attached property to indicate that special attachment marker was
   //found and tag stripped (when template is loaded).
   public boolean getAttachmentFlag()
   {
      return this.attachmentFlag;
   }
   
   
   public void setAttachmentFlag(boolean b)
   {
      this.attachmentFlag = b;
   }
   

   //Does not consider address; isDefault() does NOT matter in here.
   //Subject, body and attachment flag must match.
   public boolean equals(EmailTemplate anotherTemplate)
   {
      if (this == anotherTemplate)
         return true;
         
      if (anotherTemplate == null)
         return false;      
         
      //Subjects must be both null, or equal when trimmed
      if (this.subject != null || anotherTemplate.subject != null)
      {
         if (this.subject == null || anotherTemplate.subject == null || //One is null 
            !this.subject.trim().equals(anotherTemplate.subject.trim())) //Not the same
            return false;
      }

      //Bodies must be both null, or equal after normalizing line breaks
      if (this.body != null || anotherTemplate.body != null)
      {
         if (this.body == null || anotherTemplate.body == null) //One is null
            return false;
        
         String thisBody = this.body.trim().replace(decodeString(""),
          "\n").replace("\r", "\n");
         String anotherBody = anotherTemplate.body.trim().replace(
          decodeString(""), "\n").replace("\r", "\n");
             
         if (!thisBody.equals(anotherBody))
            return false;
      }
      
      return attachmentFlag == anotherTemplate.attachmentFlag;
   }  //equals()


   protected void loadFromFile(String subFileName, String bodyFileName) 
   {
       try 
       {
           String charset = Env.getCharset();
           subject = FileUtil.read(subFileName, charset);
           body = FileUtil.read(bodyFileName, charset);
           
            //Ensure subject is on one line
           subject = firstLine(subject);
           
           body = stripAttachmentMarker(body); 
           
           loadedFromFile = true;       
       }
       catch (IOException e) 
       {
           Log.error(e);
       }  //try      
   }  //loadFromFile()
   
   
   private String normalizeAddress(String address)
   {
      if (address != null)
         if (address.indexOf('@') == -1)
            address = null;
            
      return (address == null ? address : address.trim());
   }  //normalizeAddress()
   

   private String firstLine(String s)
   {
      if (s != null)
      {
         s = s.trim();
         if (s.length() == 0) s = null;
         else
         {
            int k = s.indexOf('\r');
            if (k != -1) s = s.substring(0, k);
            k = s.indexOf('\n');
            if (k != -1) s = s.substring(0, k);
         }        
      }  //if not null
      
      return s;
   }  //String firstLine()
   
   
   //If special tag is found, set flag, remove from body, and return new body.
   //If attachment not referenced, return original body.
   private String stripAttachmentMarker(String b)
   {
      if (b == null || b.trim().length() == 0)
         b = null;
         
      else
      {
         int k = b.indexOf(decodeString(""));
         if (k != -1)
         {
            attachmentFlag = true;
            
            //Remove the marker from the body
            b = b.substring(0, k) + b.substring(k + 11); 
         }     //if found 
      }     //if not null or 0 length
      
      return b;
   }  //stripAttachmentMarker()

   //Decodes an obfuscated string literal
   private static String decodeString(String param)
   {
      char[] chars = param.toCharArray();
      int len = chars.length;
      int i = 0;
      do
      {         
         chars[i] = (char)((int)chars[i] ^
            (int)((i % 5 == 0) ? 96 : (i % 5 == 1) ? 114 : (i % 5 == 2) ? 40 :
            (i % 5 == 3) ? 99 : 70));
         ++i;
      } while (i < len);
      return new String(chars);
   }

}     //class EmailTemplate
