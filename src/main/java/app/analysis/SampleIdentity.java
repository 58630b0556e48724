/*
 * Holds a numeric id and a name, set through the constructor or the setters.
 */
package app.analysis;

public class SampleIdentity {

	private long id;
	private String name;
	
	public SampleIdentity(long id, String name) {
		super();
		setId(id);
		setName(name);
	}

	public String getName() {
		return name;
	}

	public long getId() {
		return id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setId(long id) {
		this.id = id;
	}
}
