/*
 * Holds a result string, an error string and a data object, and renders the data as text through
 * toString, giving an empty string when it is null.
 */
package com.mivonix.utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiResult {
    public String Result;
    public String Error;
    public Object Data;

    public String getJSON(){
        String val ="";
       try {
           if (this.Data ==null){
               val = "";
           }else  if (this.Data instanceof JSONArray){
               val = this.Data.toString();
           }else if (this.Data instanceof JSONObject){
               val = this.Data.toString();
           }else {
               val = this.Data.toString();
           }
       }catch (Exception ex){

       }

        return  val;
    }
}
