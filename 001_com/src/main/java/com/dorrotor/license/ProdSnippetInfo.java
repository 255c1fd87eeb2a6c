package com.dorrotor.license;

/**
 * The lines of one product block of a licence file.
 */
class ProdSnippetInfo
{
   protected String firstLine;
   protected String secondLine;
   protected String thirdLine;
   protected String fourthLine;
   protected String endLine;
   protected boolean written = false;
}
