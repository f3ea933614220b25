/*
 * A plain holder for a notice's content, link and time as strings. The setters store values as
 * given, so the link prefixes described on the field are not checked here.
 */
package com.fm1039.taxi.passenger.bean;

/**
 * 描述:系统公告
 */
public class Notice {

	private String content;// 公告内容
	private String link;// 链接, "app"开头打开推荐应用, "http"开头用浏览器打开, 空串不显示
	private String time;// 公告时间

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
}
