package SelmeZo;

import java.util.Map;
import java.util.TreeMap;

/**
 * A result or table column: name, java.sql.Types code, size, whether it is a key, and the
 * properties of its table definition (names matched without regard to case).
 */
public class ColumnDefinition
{
	private final String name;
	private final int type;
	private final int size;
	private final boolean key;
	private final Map<String, String> properties = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	
	public ColumnDefinition(final String name, final int type, final int size)
	 { this(name, type, size, false, null); }
	
	public ColumnDefinition(final String name, final int type, final int size, final boolean key, final Map<String, String> properties)
	{
		this.name = name;
		this.type = type;
		this.size = size;
		this.key = key;
		
		if (properties != null)
			this.properties.putAll(properties);
	}
	
	public String getName()
	 { return name; }
	
	public int getType()
	 { return type; }
	
	public int getSize()
	 { return size; }
	
	public boolean isKey()
	 { return key; }
	
	public Map<String, String> getProperties()
	 { return properties; }
	
	/**
	 * A synthetic column (property "other:synthetic" true) is not a field of the API's records.
	 */
	public boolean isSynthetic()
	 { return Boolean.parseBoolean(properties.get("other:synthetic")); }
}
