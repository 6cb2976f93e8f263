/*
 * Abstract base that holds a source's name, enabled flag and SourceType, set through the setters
 * after construction.
 */
package app.movies;

public abstract class MediaSource
{
	public static enum SourceType
	{
		UNDEFINED, WMC, DUNE, XBMC
	}

	protected String name;
	protected boolean enabled;
	protected SourceType type;

	/**
	 * Starts with an empty name, disabled and UNDEFINED type until setters fill them in.
	 */
	public MediaSource()
	{
		this.name = "";
		this.enabled = false;
		this.type = SourceType.UNDEFINED;
	}

	public String getName()
	{
		return name;

	}

	public SourceType getType()
	{
		return type;

	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;

	}

	public void setName(String name)
	{
		this.name = name;

	}

	public void setType(SourceType type)
	{
		this.type = type;

	}

}
