/*
 * Holds the body of an audio or photo message as JSON text. Both builders store the local and
 * remote paths, file name and MD5, and then add either the record length or the processed and
 * total byte counts before fastjson serializes the object. getMessage parses the text back and
 * returns null on failure, and toString lists every declared field by reflection.
 */
package com.lorvofen.wemeet.proto;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.Field;

public class MediaMessage
{
	/**
	 * 下载
	 */
	private long mTotalBytes;
	private long mProcessBytes;
	private String mFileMd5;
	private String mFileName;
	private String mLocalPath;
	private String mRemotePath;
	
	
	/**
	 * 语音
	 */
	private int mRecordLength;
	
	public static String getAudioMessageBody(String localPath, String fileName, String recordLength, String remotePath, String fileMd5) 
	{
		MediaMessage mediaMessage = new MediaMessage();
		mediaMessage.setFileMd5(fileMd5);
		mediaMessage.setFileName(fileName);
		mediaMessage.setLocalPath(localPath);
		mediaMessage.setRemotePath(remotePath);
		
		// Null or empty recordLength stores 0; any other non-numeric text throws
		// NumberFormatException.
		if (recordLength != null&&!recordLength.equals("")) 
		{
			mediaMessage.setRecordLength(Integer.valueOf(recordLength));
		}else
		{
			mediaMessage.setRecordLength(0);
		}
		
		// Keys come from the bean getters and setters, not from the m-prefixed field names.
		String mediaBody = JSON.toJSONString(mediaMessage);
		return mediaBody;
	}
	
	
	/**
	 * 获取消息体
	 */
	public static MediaMessage getMessage(String mediaBody)
	{
		MediaMessage message = null;
		
		try
		{
			// Invalid JSON is printed and null is returned.
			message = JSON.parseObject(mediaBody, MediaMessage.class);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return message;
	}

	/**
	 * 获取图片消息体
	 * 
	 * @param localPath
	 * @param fileName
	 * @param processBytes
	 * @param totalBytes
	 * @param remotePath
	 * @param fileMd5
	 * @return
	 */
	public static String getPhotoMessageBody(String localPath,
			String fileName, 
			String processBytes,
			String totalBytes, 
			String remotePath,
			String fileMd5) 
	{
		MediaMessage mediaMessage = new MediaMessage();
		mediaMessage.setFileMd5(fileMd5);
		mediaMessage.setFileName(fileName);
		mediaMessage.setLocalPath(localPath);
		mediaMessage.setRemotePath(remotePath);
		// Both counts are parsed as int before widening to long, so null, non-numeric text or a
		// value above Integer.MAX_VALUE throws NumberFormatException; processBytes+"" turns null
		// into "null", which also throws.
		mediaMessage.setTotalBytes(Integer.valueOf(totalBytes));
		mediaMessage.setProcessBytes(Integer.valueOf(processBytes+""));
		
		String mediaBody = JSON.toJSONString(mediaMessage);
		return mediaBody;
	}
	
	

	public String getFileMd5()
	{
		return mFileMd5;
	}

	public String getFileName()
	{
		return mFileName;
	}

	public String getLocalPath()
	{
		return mLocalPath;
	}
	
	public String getLocalUriString()
	{
		return "file://" + mLocalPath;
	}

	public long getProcessBytes()
	{
		return mProcessBytes;
	}
	public int getRecordLength()
	{
		return mRecordLength;
	}

	public String getRemotePath()
	{
		return mRemotePath;
	}
	/**
	 * Applies the same file-scheme prefix to the remote path.
	 */
	public String getRemoteUriString()
	{
		return "file://" + mRemotePath;
	}
	
	
	
	public long getTotalBytes()
	{
		return mTotalBytes;
	}

	

	public void setFileMd5(String fileMd5)
	{
		this.mFileMd5 = fileMd5;
	}

	public void setFileName(String fileName)
	{
		this.mFileName = fileName;
	}

	public void setLocalPath(String localPath) 
	{
		this.mLocalPath = localPath;
	}

	public void setProcessBytes(long processBytes) 
	{
		this.mProcessBytes = processBytes;
	}
	public void setRecordLength(int recordLength)
	{
		this.mRecordLength = recordLength;
	}

	public void setRemotePath(String remotePath)
	{
		this.mRemotePath = remotePath;
	}

	public void setTotalBytes(long totalBytes) 
	{
		this.mTotalBytes = totalBytes;
	}
	
	
	
	@Override
	public String toString()
	{
		Class clazz = getClass();
		// getClass means a subclass would list only its own declared fields.
		Field[]fields = clazz.getDeclaredFields();
		StringBuilder sb = new StringBuilder();
		for(Field field : fields){
			try
			{
				sb.append(field.getName());
				sb.append("->");
				sb.append(field.get(this));
				sb.append(", ");
			} catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			} catch (IllegalAccessException e)
			{
				e.printStackTrace();
			}
			
		}
		// The two characters trimmed are the trailing ", ", giving text such as
		// "{MediaMessage:[mTotalBytes->0, ..., mRecordLength->0]}".
		return "{" + clazz.getSimpleName() + ":[" + sb.substring(0, sb.length()-2) + "]}";
	}
	
	
}
