/*
 * Turns event and record values into framed binary packets. init must run first: it loads event
 * layouts from kfmt.dat into eventTable and sets the packet sequence, the common-field name and an
 * empty commonValues. loadCommonFields then picks the common-field layout and merges
 * config-supplied values. encodeEvent serializes values by a named layout and encodeRecord writes
 * fixed layouts by numeric code; both hand the body to wrapPacket, which prepends the serialized
 * common fields and a header holding length, sequence and CRC32.
 */
package com.cm.base.infoc.base;

import android.content.ContentValues;

import com.cm.base.infoc.ConfigManager;
import com.cm.base.infoc.model.EventDef;
import com.cm.base.infoc.util.ByteEncoder;
import com.cm.base.infoc.util.EventCache;
import com.cm.base.infoc.util.EventSerializer;
import com.cm.base.infoc.util.LogUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

public class DataParseHandler {
	private static DataParseHandler instance;
	private DataParseHandler(){
	}
	public static DataParseHandler getInstance() {
		if(instance == null) {
			synchronized (DataParseHandler.class) {
				if(instance == null) {
					instance = new DataParseHandler();
				}
			}
		}
		return instance;
	}
	EventCache<String,EventDef> eventTable;

	//relyOn init begin
	public boolean initialized;
	public int packetSeq;
	public String publicName;
	private EventDef commonFields;
	public ContentValues commonValues;
	//relyOn init end
	/**
	 * Reads the class-path resource kfmt.dat, one event a line: its name, then `field:type` items
	 * separated by white space. Without it eventTable stays null.
	 */
	public final void init(String publicName, int packetSeq) {
		InputStream in = DataParseHandler.class.getClassLoader().getResourceAsStream("kfmt.dat");
		if (in == null) {
			LogUtil.w("kfmt.dat not found");
		} else {
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
				EventCache<String, EventDef> table = new EventCache<String, EventDef>();
				String line;
				while ((line = reader.readLine()) != null) {
					// A blank line splits into a single empty item, which the check below skips;
					// for example "login uid:int name:string" gives event "login" with two fields.
					String[] items = line.trim().split("\\s+");
					if (items[0].isEmpty()) {
						continue;
					}
					EventDef def = new EventDef(items[0]);
					for (int i = 1; i < items.length; i++) {
						// An item without a colon throws ArrayIndexOutOfBoundsException, which the
						// IOException handler does not catch.
						String[] field = items[i].split(":");
						def.fields.put(field[0], field[1]);
					}
					table.put(def.name, def);
				}
				// The table is assigned only after the whole file parses, so a read error leaves
				// eventTable null rather than partly filled.
				eventTable = table;
			} catch (IOException e) {
				LogUtil.printStackTrace(e);
			}
		}
		// These run whether or not kfmt.dat was found, so initialized can be true while eventTable
		// is null; encodeEvent then logs and returns null.
		this.publicName = publicName;
		this.packetSeq = packetSeq;
		commonValues = new ContentValues();
		initialized = true;
	}
	public final void loadCommonFields() {
		if(!initialized){
			if(LogUtil.DEBUG) {
				throw new RuntimeException("init fail ,please check !");
			}else{
				LogUtil.w("DataParseHandler ,initJsonData fail");
				return;
			}
		}
		if(eventTable!=null){
			// publicName must match an event line in kfmt.dat whose fields describe the common
			// part; if it is absent, wrapPacket falls back to EventSerializer.defaultFields.
			commonFields = eventTable.get(publicName);
			if(commonFields==null){
				LogUtil.e("公共字段获取为空，请检查时是否放入.dat文件，或者init时传入的publicName是否正确，如果只使用分析功能，不上报数据，可以忽略该条日志");
			}
			ConfigManager.getInstance().load();
		}

		// ConfigManager is loaded here only when eventTable exists, but isEnabled is checked
		// either way.
		if(ConfigManager.isEnabled()){
			commonValues.putAll(ConfigManager.getInstance().getPublicFields());
		}
	}
	public final byte[] encodeRecord(int recordCode, ContentValues values) {

		if(!initialized){
			if(LogUtil.DEBUG) {
				throw new RuntimeException("init fail ,请确保初始化后调用上报接口 !");
			}else{
				LogUtil.w("DataParseHandler ,initJsonData fail");
				return null;
			}
		}

		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Each record starts with its code as a short, then code-specific fields in a fixed
			// order; any other code yields only the code. Example: code 85 writes 85, then
			// err_code, then msg.
			out.write(ByteEncoder.encode((short)recordCode));
			switch (recordCode) {
				case 83:
					EventSerializer.writeString(out, values.getAsString("extra"));
					break;
				case 84:
					EventSerializer.writeString(out, values.getAsString("extra"));
					break;
				case 85:
					out.write(ByteEncoder.encode(values.getAsInteger("err_code")));
					EventSerializer.writeString(out, values.getAsString("msg"));
					break;
				case 86:
					EventSerializer.writeString(out, values.getAsString("activity_name"));
					out.write(ByteEncoder.encode(values.getAsLong("resume_time")));
					out.write(ByteEncoder.encode(values.getAsLong("pause_time")));
					break;
				case 87:
					out.write(ByteEncoder.encode(values.getAsInteger("dataid")));
					EventSerializer.writeString(out, values.getAsString("expid"));
					EventSerializer.writeString(out, values.getAsString("event"));
					EventSerializer.writeString(out, values.getAsString("msg"));
					break;
				default:
					break;
			}

			out.flush();
			out.close();

			byte[] p = out.toByteArray();
			if (p == null) {
				LogUtil.e(recordCode + "序列化失败");
				return null;
			}
			return this.wrapPacket(p);

		} catch (Exception e) {
			LogUtil.printStackTrace(e);
			return null;
		}

	}

	public final byte[] encodeEvent(String event, ContentValues values) {
		if(!initialized){
			if(LogUtil.DEBUG) {
				throw new RuntimeException("init fail ,请确保初始化后调用上报接口 !");
			}else{
				LogUtil.w("DataParseHandler ,initJsonData fail");
				return null;
			}
		}
		try {
			if (eventTable == null) {
				LogUtil.e("未检查到kfmt.dat文件，不可上报数据，" + event);
				return null;
			}
			EventDef def = eventTable.get(event);
			if (def == null) {

				LogUtil.e("埋点表中未找到" + event);
				return null;
			}
			byte[] data = EventSerializer.serialize(def, values);
			if (data == null) {
				LogUtil.e(def.name + "序列化失败");
				return null;
			}
			return this.wrapPacket(data);

		} catch (IOException e) {
			LogUtil.printStackTrace(e);
			return null;
		}
	}
	private byte[] wrapPacket(byte[] payload) throws IOException {
		ByteArrayOutputStream bos=new ByteArrayOutputStream();
		byte[] common;
		// commonFields is set only by loadCommonFields; without that call each packet uses the
		// preset default fields.
		if (commonFields == null) {
			LogUtil.d("未解析成功.dat文件公共字段，将加载预置字段");
			common = EventSerializer.defaultFields();
		} else {
			if(ConfigManager.isEnabled()) {
				// _uptime is whole seconds since the epoch, cast to int; these two keys are
				// overwritten in commonValues on every packet.
				commonValues.put("_uptime",(int)(System.currentTimeMillis()/1000));
				commonValues.put("_sessionid", SessionManager.getInstance().sessionId);
			}

			common = EventSerializer.serialize(commonFields, commonValues);
		}
		if(common == null) {
			LogUtil.e("公共字段为空，不能上报");
			return null;
		}

		bos.write(common);
		bos.write(payload);
		bos.flush();
		int bodyLen = bos.size();
		byte[] p = bos.toByteArray();
		bos.close();
		CRC32 c32 = new CRC32();
		try {
			c32.update(p);
		} catch(Exception e) {
			LogUtil.printStackTrace(e);
			c32 = null;
		}

		// The stored length is the body size plus 13 for the header written below; a 200-byte body
		// gives 213, cast to short.
		bodyLen += 13;

		bos=new ByteArrayOutputStream();
		bos.write(ByteEncoder.encode((short)bodyLen));
		// Header order: length, the byte 1, packetSeq, the short 2, then the CRC32 of the body.
		bos.write(ByteEncoder.encode((byte)1));
		bos.write(ByteEncoder.encode(packetSeq));
		bos.write(ByteEncoder.encode((short)2));
		// If the CRC update failed, zero is written in the checksum slot.
		if(c32 != null) {
			bos.write(ByteEncoder.encode((int)c32.getValue()));
		} else {
			bos.write(ByteEncoder.encode(0));
		}
		bos.write(p);
		bos.flush();

		p = bos.toByteArray();

		bos.close();
		return p;
	}

}
