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
	 * super.clone is shallow, so a clone shares the four TextBuffer objects with its original. A
	 * setter on either object changes both.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}
}
