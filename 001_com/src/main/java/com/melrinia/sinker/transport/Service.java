package com.melrinia.sinker.transport;

/**
 * Immutable service entry read from one Service tag.
 */
class Service {
	
	private final String id;
	
	private final String path;
	
	private final String description;
	
	private final String contentType;
	
	/**
	 * Stores values as given. The desc and type defaults are applied by ServicesParser, so id and
	 * path may be null.
	 */
	Service(String id, String path, String description, String contentType) {
		this.id = id;
		this.path = path;
		this.description = description;
		this.contentType = contentType;
	}

	/**
	 * @return the id
	 */
	String getId() {
		return id;
	}

	/**
	 * @return the path
	 */
	String getPath() {
		return path;
	}

	/**
	 * @return the description
	 */
	String getDescription() {
		return description;
	}

	/**
	 * @return content type, such as text/plain; charset=Cp1251
	 */
	public String getContentType() {
		return contentType;
	}

}
