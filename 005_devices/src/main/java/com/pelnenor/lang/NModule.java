package com.pelnenor.lang;

/**
 * A loadable module: its name, version and copyright years.
 */
public class NModule extends NObject {

	private final String name;
	private final int versionMajor;
	private final int versionMinor;
	private final int versionBuild;
	private final int versionRevision;
	private final String copyrightYears;

	protected NModule(String name, int versionMajor, int versionMinor, int versionBuild, int versionRevision, String copyrightYears) {
		super();
		this.name = name;
		this.versionMajor = versionMajor;
		this.versionMinor = versionMinor;
		this.versionBuild = versionBuild;
		this.versionRevision = versionRevision;
		this.copyrightYears = copyrightYears;
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return versionMajor + "." + versionMinor + "." + versionBuild + "." + versionRevision;
	}

	public String getCopyrightYears() {
		return copyrightYears;
	}

}
