/*
 * Describes a probability-density function. It is always typed PROBABILITY_DENSITY_FUNCTION and
 * adds alternative keys, a group name and group key, and a replaceable information text. getHTML
 * builds a help page from the display name, that text and a table of the parameters.
 */
package se.belbezo.math.common;

@SuppressWarnings("serial")
public class FunctionDistributionMetadata extends FunctionMetadata {

	private static final long serialVersionUID = 1L;

	private final String[] altKeys;

	private String information = "";
	
	private final String group;
	
	private final String groupKey;
	
	public FunctionDistributionMetadata(String key,
			String[] altKeys,
			String displayName,
			String description,
			FunctionParameterMetadata<?>... settingInfos) {
		// The short form reuses the key as group key and the display name as group name.
		this(key, altKeys, displayName, key, displayName, description, settingInfos);
	}
	
	public FunctionDistributionMetadata(String key,
			String[] altKeys,
			String displayName,
			String groupKey,
			String group,
			String description,
			FunctionParameterMetadata<?>... settingInfos) {
		super(key,
				displayName,
				EFunctionType.PROBABILITY_DENSITY_FUNCTION,
				description,
				settingInfos);
		this.altKeys = altKeys;
		// information starts equal to the description; setInformation changes only what getHTML
		// shows, not getDescription.
		this.information = description;
		this.group = group;
		this.groupKey = groupKey;
	}

	public String[] getAltKeys() {
		return altKeys;
	}

	/**
	 * Builds a heading, the information text, then an outer table holding a header row and one row
	 * per parameter with its name, description and default. The table is left out when there are
	 * no parameters.
	 */
	public String getHTML() {
		String html = new String();
		html += " <h1>" + this.getDisplayName()
				+ " Distribution</h1>";
		html += information;
		if (this.getNumberOfParameters() > 0) {
			html += "<p><table border=0 bgcolor=black cellpadding=0 cellspacing=1 width=95%><tr><td align=left valign=top>";
			html += "<table border=0 bgcolor=white cellpadding=2 cellspacing=5 width=100%>";
			html += "<tr><th>Parameter</th><th>Description</th><th>Default value</th></tr></table></td></tr><tr><td align=left valign=top>";
			html += "<table border=0 bgcolor=white cellpadding=2 cellspacing=5 width=100%>";
			for (int i = 0; i < this.getParameterMetadata().length; i++) {
				html += "<tr><td align=center>"
						+ this.getParameterMetadata()[i].getName() + "</td>"
						+ "<td align=center>"
						+ this.getParameterMetadata()[i].getDescription()
						+ "</td><td align=center>"
						+ this.getParameterMetadata()[i].getDefaultValue()
						+ "</td></tr>";
			}
			html += "</table></td></tr></table></p>";

		}
		return html;
	}

	public void setInformation(String information) {
		this.information = information;
	}

	public String getGroup() {
		return group;
	}

	public String getGroupKey() {
		return groupKey;
	}
	
}
