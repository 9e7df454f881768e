package com.normenix.mail;

/**

* EmailAddress is for comparing email addresses.
* It strips the "Personal Name" that comes with an address.
*
*/
public class EmailAddress 
{
   
   public static final String separator = "";
    
   private String from;
   private String address;
   private String user;
   private String domain;
   private String name;
   
   private static final String placeholder = "";
   
   
   public EmailAddress(String s)
   {
      this.from = s;
      parse();
   }  //EmailAddress()
   
   
   public String getUser()
   {
      return this.user;
   }  //getUser()
   
   public void setUser(String s)
   {
      this.user = s;
   }  //setUser()
   
   
   public void setName(String s)
   {
      this.name = s;
   }  //setName()
   
   public String getName()
   {
      return this.name;
   }  //getName()
   
   
   public String getAddress()
   {
      return this.address;
   }  //getAddress()
       

   public String getFrom()
   {
      return this.from;
   }  //getFrom()
   
   
   public String getDomain()
   {
      return this.domain;
   }  //getDomain()
   
   
   public boolean isAlias()
   {
      return decodeString("").equals(address);
   }  //isAlias()
   
   
   public static boolean isAlias(String s)
   {
      return decodeString("").equals(s);
   }  //isAlias()
   
   
   public static String getAlias()
   {
      return decodeString("");
   }  //getAlias()
   
   
   public boolean equals(String otherFrom)
   {
      return equals(new EmailAddress(otherFrom));
   }  //equals()
   
   
   public boolean equals(EmailAddress other)
   {
      if (this.address == null || other.address == null)
         return false;

      if (this.address.equalsIgnoreCase(other.address))
         return true;
         
      //Address is not instant match; is User and (Sub)Domain?
      if (!this.user.equalsIgnoreCase(other.user) || 
         this.domain == null || other.domain == null || //is null if one of the addresses don't have "@"
         this.domain.indexOf('.') == -1 || other.domain.indexOf('.') == -1)
         return false;     

      else
      {
         //Not instant match; is (Sub)Domain same?
         String aDomain = this.domain.toUpperCase();
         String bDomain = other.domain.toUpperCase();
         
         return aDomain.endsWith(bDomain) || bDomain.endsWith(aDomain);
      }  

   }  //equals()
   
   
   private void parse()
   {
      if (from != null)
      {
         int i1 = from.indexOf('\"');  //For start of Personal Name
         int i2 = from.lastIndexOf('<');   //For start of Address
         
         if (i1 == -1 && i2 == -1)
            this.address = from;
            
            
         else if (i1 != -1 && i2 == -1)
         {
            //No Address; just Personal Name
            i1++;
            int i0 = from.indexOf('\"', i1);
            
            this.address = i0 == -1 ? from.substring(i1) :
                                  from.substring(i1, i0);                                  
         }                                          
         
         if (i2 >= 0)
         {
            if (i2 > 0)
            {
               if (i1 == -1) //No quoted name; text before the address is the name
                  this.name = from.substring(0, i2 - 1);
               else if (i1 < i2) //Quoted personal name before the address
               {
                  i1++;
                  int i0 = from.indexOf('\"', i1);
                  this.name = from.substring(i1, i0 == -1 ? i2 - 1 : i0);
               }
            }
            
            int i3 = from.lastIndexOf('>');
                 
            this.address = (i3 > i2 ? 
                   from.substring(i2 + 1, i3) : 
                   from.substring(i2 + 1));
         }                   
      }     //If from

            
      //Split address into user and domain
      if (address != null)
      {
         int i = address.indexOf('@');
         
         //Address is user
         if (i == -1)
            this.user = this.address;
            
         //Address is user@domain
         else
         {
            this.user = this.address.substring(0, i);
            this.domain = this.address.substring(i + 1); 
         }  //End if user
         
      }  //if addres
       
         
      if (user != null)
      {
         if (user.trim().length() == 0)
            user = decodeString("");
      }     //if user
      
      else 
         user = decodeString("");

      //If no name or name has no space, set to address
      if (this.name == null || 
          this.name.trim().length() == 0 ||
          this.name.trim().indexOf(' ') == -1) 
          
         this.name = this.address;
                     
   }  //parse()
   
   
   public static void main(String[] args) 
   {
     EmailAddress ea = new EmailAddress(decodeString(""));
      System.out.println(decodeString("") + ea.getFrom());
      System.out.println(decodeString("") + ea.getAddress());
      System.out.println(decodeString("") + ea.getUser());
      System.out.println(decodeString("") + ea.getName());
      System.out.println(decodeString("") + 
          ea.equals(decodeString("")));
   }  //main()
   
   
   //Decodes an obfuscated string literal
   private static String decodeString(String param)
   {
      char[] chars = param.toCharArray();
      int len = chars.length;
      int i = 0;
      do
      {         
         chars[i] = (char)((int)chars[i] ^
            (int)((i % 5 == 0) ? 115 : (i % 5 == 1) ? 103 : (i % 5 == 2) ? 122 :
            (i % 5 == 3) ? 98 : 35));
         ++i;
      } while (i < len);
      return new String(chars);
   }
}        //class EmailAddress
