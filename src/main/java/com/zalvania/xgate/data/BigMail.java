package com.zalvania.xgate.data;

/**
 * A mail held on the server for being too big. Built from an X-BigMail header value, whose
 * fields are "id;from;subject;size;date" (the subject may itself hold ';').
 */
public class BigMail {
	private String id;
	private String date;
	private String from;
	private String size;
	private String subject;

	public BigMail() {
	}

	public BigMail(String headerLine) {
		// The -1 limit keeps trailing empty fields, so size and date are always the last two
		// items. Example: "7;a@b;x;y;1200;d" gives subject "x;y", size "1200" and date "d". Input
		// with fewer than four fields throws.
		String[] items = headerLine.split(";", -1);
		int n = items.length;
		id = items[0];
		from = items[1];
		subject = String.join(";", java.util.Arrays.copyOfRange(items, 2, n - 2));
		size = items[n - 2];
		date = items[n - 1];
	}

	public String getId() {
		return id;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	@Override
	public String toString() {
		return "BigMail[" + id + " " + from + " " + subject + " " + size + "]";
	}
}
