/*
 * Holds one content entry: title, image URL, lead text, body content, last-edit time and a menu-ID
 * string. Identity is the numeric ID alone, so equals and hashCode treat two entries with the same
 * ID as the same item whatever their other fields hold.
 */
package org.bridarix.android.app.Data;

import java.util.Date;

public class ContentData {
	private int ID;
	private String title;
	private String image;
	private String lead;
	private String content;

	private Date ts;
	
	private String menuIDs;
	
	
	
	public ContentData() {
		// blank entry
	}
	
	public ContentData(int  ID, String title, String imageURL, String shortDesc, String content, Date lastEdit, String menuID) {
		this.ID=ID;
		this.title=title;
		this.image=imageURL;
		this.lead=shortDesc;
		this.content=content;
		this.ts=lastEdit;
		this.menuIDs=menuID;
	}
	
	public int getID() {
		return this.ID;
	}
	public String getTitle() {
		return this.title;
	}
	public String getImage() {
		return this.image;
	}
	public String getLead() {
		return this.lead;
	}
	public String getContent() {
		return this.content;
	}
	public Date getTs() {
		return this.ts;
	}
	public String getMenuIDs() {
		return this.menuIDs;
	}
	
	/**
	 * Copies every field from the given entry in place, so code holding this object sees the new
	 * values without needing a new reference; a null argument throws NullPointerException.
	 */
	public void refreshWithContentData(ContentData contentData) {
		this.ID = contentData.ID;
		this.title = contentData.title;
		this.image = contentData.image;
		this.lead = contentData.lead;
		this.content = contentData.content;
		this.ts = contentData.ts;
		this.menuIDs = contentData.menuIDs;
	}	
	
	@Override
	public String toString() {
		return "ContentData{" +
				"ID=" + ID +
				", title='" + title + '\'' +
				", image='" + image + '\'' +
				", lead='" + lead + '\'' +
				", content='"+ content + '\'' +
				", ts=" + ts +
				", menuIDs=" + menuIDs +
				'}';
	}	
	
	
	/**
	 * Only ID is compared, matching hashCode, so an edited copy of an entry still equals the older
	 * one.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ContentData that = (ContentData) o;

		if (this.ID != that.ID) return false;

		return true;
	}

	@Override
	public int hashCode() {
		return ID;
	}
}
