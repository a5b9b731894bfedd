package com.zallador.um.tools.store;

import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

/** 
 * This class is responsible for creating the tool's output
 *  
 **/
public class ToolOutputBuilder {

  private ToolOutputIF toolOutputIF;
  
  public ToolOutputBuilder(final ToolOutputIF toolOutputIF){
    this.toolOutputIF = toolOutputIF;
  }
  
  public String buildOutputString(final OutputFormat outputFormat) throws JAXBException, JSONException{
    String returnVal = null;
    
    if(outputFormat.equals(OutputFormat.PLAINTEXT)){
      returnVal = toPlainText();
    } else if(outputFormat.equals(OutputFormat.XML)){
      returnVal = toXML();
    } else if(outputFormat.equals(OutputFormat.JSON)){
      returnVal = toJSON();
    }
    
    return returnVal;
  }
  
  /* 
   * Convert the Tool Output to plain text
   */
  protected String toPlainText(){
    return toolOutputIF.toPlainText();
  }
  
  /*
   * Convert the Tool Output to XML
   */
  private String  toXML()  throws JAXBException { 
   JAXBContext context = JAXBContext.newInstance(toolOutputIF.getClass());
   StringWriter sw     = new StringWriter();
   Marshaller m        = context.createMarshaller();
   // Create an XML string representation of the obj
   m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE); 
   m.marshal(toolOutputIF, sw);
   
   return sw.toString();
  }
  
  /*
   * Convert the Tool Output to JSON using XML directly
   */
  private String toJSON()  throws JAXBException, JSONException{
    String xmlString = toXML(); 
    JSONObject xmlJSONObj = XML.toJSONObject(xmlString);
    String jsonPrettyPrintString = xmlJSONObj.toString(1); 
    
    return jsonPrettyPrintString;
  }
}
