/*
 * A plain holder for shared content: a link, a title, a description and an icon address. Each
 * field is set and read through its own unchecked getter and setter, so any field may be null.
 */
package bean;

/**
 * 分享内容
 */
public class ShareBean {

	private String url;// 链接
	private String title;// 标题
	private String content;// 描述
	private String imgicon;// 图标地址

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getImgicon() {
		return imgicon;
	}

	public void setImgicon(String imgicon) {
		this.imgicon = imgicon;
	}

	@Override
	public String toString() {
		// Prints all four fields; a null field appears as the text null.
		return "ShareBean [url=" + url + ", title=" + title + ", content=" + content
				+ ", imgicon=" + imgicon + "]";
	}
}
