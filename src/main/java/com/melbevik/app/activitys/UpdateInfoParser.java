/*
 * Reads an update description from XML with a pull parser, filling one UpdateInfo from the text of
 * its version, description and apkurl elements. It returns null on any error.
 */
package com.melbevik.app.activitys;

import android.util.Xml;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

public class UpdateInfoParser {

	/* 解析更新xml：info 下的 version、description、apkurl */
	public static UpdateInfo getVersion(InputStream is){
		try{
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, "utf-8");
			int type = parser.getEventType();
			UpdateInfo info=null;
			while(type!=XmlPullParser.END_DOCUMENT ){
				switch (type) {
				case XmlPullParser.START_TAG:
					if("info".equals(parser.getName())){
						// A version, description or apkurl tag before info finds info null; the
						// exception is caught and null is returned, as it is when no info tag
						// appears.
						info = new UpdateInfo();
					}else if("version".equals(parser.getName())){
						info.setVersion(parser.nextText());
					}else if("description".equals(parser.getName())){
						info.setDescription(parser.nextText());
					}else if("apkurl".equals(parser.getName())){
						info.setApkurl(parser.nextText());
					}
					break;

				default:
					break;
				}
				type = parser.next();
			}
			return info;
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}
}
