/*
 * Plain item fields; score starts at -1 until assigned.
 */
package app.data;

public final class SampleRecord {

	public String id;
	public String heading;
	public String summary;
	public String image;
	public String source;
	public float score = -1f;
}
