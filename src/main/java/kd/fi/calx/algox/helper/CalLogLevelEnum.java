/*
 * Log levels and the one-letter codes CalLogManager stores and matches.
 */
package kd.fi.calx.algox.helper;

public enum CalLogLevelEnum 
{
	
	INFO("A"), 
	WARN("B"),
	ERROR("C");
	
	private String value;
	 
    public String getValue() {
        return value;
    }
      
    CalLogLevelEnum(String value) {
        this.value = value;
    }
}
