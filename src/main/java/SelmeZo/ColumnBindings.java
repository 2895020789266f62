package SelmeZo;

/** 
  Holds the name, alias, type and query of a column binding.
  */
public class ColumnBindings implements Cloneable
{
	private TextBuffer name = new TextBuffer();
	private TextBuffer alias = new TextBuffer();
	private TextBuffer type = new TextBuffer();
	private TextBuffer query = new TextBuffer();
	
	public String getName()
	{
		return name.getValue();
	}
	
	public void setName(String value)
	{
		name.setValue(value);
	}
	
	public String getAlias()
	{
		return alias.getValue();
	}
	
	public void setAlias(String value)
	{
		alias.setValue(value);
	}
	
	public String getType()
	{
		return type.getValue();
	}
	
	public void setType(String value)
	{
		type.setValue(value);
	}
	
	public String getQuery()
	{
		return query.getValue();
	}
	
	public void setQuery(String value)
	{
		query.setValue(value);
	}
	
	/**
	 * The clone gets its own four TextBuffer objects, so a setter on either object leaves the other
	 * unchanged.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		ColumnBindings copy = (ColumnBindings) super.clone();
		copy.name = new TextBuffer();
		copy.alias = new TextBuffer();
		copy.type = new TextBuffer();
		copy.query = new TextBuffer();
		copy.setName(getName());
		copy.setAlias(getAlias());
		copy.setType(getType());
		copy.setQuery(getQuery());
		return copy;
	}
}
