/*
 * Builds a javascript: URL string that calls cordova.fireDocumentEvent with a quoted event name
 * and an optional raw JSON argument. Set the name in the constructor, optionally call withData,
 * then call build.
 */
package xgs;

import org.json.JSONObject;

/** Can be used to ease the need of fireing cordova-document-events from Java code */
public class CordovaEventBuilder {
	
	private String eventName;
	private String jsonData;

	public CordovaEventBuilder(String eventName) {
		this.eventName = eventName;
	}
	
	public CordovaEventBuilder withData(String jsonData) {
		this.jsonData = jsonData;
		return this;
	}
	
	public CordovaEventBuilder withData(JSONObject o) {
		if(o == null)
			return this.withData("");
		return this.withData(o.toString());
	}

	public String build() {
		
		StringBuilder b = new StringBuilder();
		
		b.append("javascript:cordova.fireDocumentEvent('");
		b.append(this.eventName);
		b.append("'");
		
		// Null or empty data leaves out the second argument, e.g. name "x" with no data gives
		// "javascript:cordova.fireDocumentEvent('x');".
		if(this.jsonData != null && !"".equals( this.jsonData ))
			b.append(",").append(this.jsonData);
			
		b.append(");");
		
		return b.toString();		
	}
	
}
