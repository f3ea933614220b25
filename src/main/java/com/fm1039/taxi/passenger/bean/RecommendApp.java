/*
 * A data holder for one recommended app: install flag, name, icon path, package name, version name
 * and number, download address, description and size. All of it is set through setters that do no
 * checks.
 */
package com.fm1039.taxi.passenger.bean;

/**
 * 描述:推荐应用
 */
public class RecommendApp {

	/**
	 * Kept as a string, so compare it with "0", "1" or "2" using equals, not as a number.
	 */
	private String flag;// "0"未安装, "1"可更新, "2"已安装
	private String appname;// 应用名称
	private String imgpath;// 图标在SD卡上的路径
	private String packname;// 包名
	private String ver;// 版本名称
	/**
	 * There is only a setter, so subver can be written but never read back through this class.
	 */
	private int subver;// 版本号
	private String installurl;// 安装包下载地址
	private String describe;// 描述
	/**
	 * A string, not a number; it must be parsed before any arithmetic.
	 */
	private String packsize;// 安装包大小(KB)

	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	public String getAppname() {
		return appname;
	}

	public void setAppname(String appname) {
		this.appname = appname;
	}

	public String getImgpath() {
		return imgpath;
	}

	public void setImgpath(String imgpath) {
		this.imgpath = imgpath;
	}

	public String getPackname() {
		return packname;
	}

	public void setPackname(String packname) {
		this.packname = packname;
	}

	public String getVer() {
		return ver;
	}

	public void setVer(String ver) {
		this.ver = ver;
	}

	public void setSubver(int subver) {
		this.subver = subver;
	}

	public String getInstallurl() {
		return installurl;
	}

	public void setInstallurl(String installurl) {
		this.installurl = installurl;
	}

	public String getDescribe() {
		return describe;
	}

	public void setDescribe(String describe) {
		this.describe = describe;
	}

	public String getPacksize() {
		return packsize;
	}

	public void setPacksize(String packsize) {
		this.packsize = packsize;
	}
}
