package com.dallavan;

import java.io.Serializable;

/**
 * The sign does not mark failure. Upload_New_File_Failed is 3, so compare results against the
 * named constants rather than testing below zero.
 */
public interface ICommunicate {

	/**
	 * 创建目录返回信息
	 */
	public static final int Create_Directory_Fail = -1;
	/**
	 * Create and delete share 1 and -1, so the code alone does not tell which operation produced
	 * it.
	 */
	public static final int Create_Directory_Success = 1;

	/**
	 * 删除文件夹返回信息
	 */
	public static final int Delete_Directory_Fail = -1;
	public static final int Delete_Directory_Success = 1;

	/**
	 * 上传全新文件成功
	 */
	public static final int Upload_New_File_Success = 0x00000002;

	/**
	 * 上传全新文件失败
	 */
	public static final int Upload_New_File_Failed = 0x00000003;

	/**
	 * 文件目录检查:文件已经存在
	 */
	public static final int File_Exits = 0x00000004;

	/**
	 * 远端文件大于本地文件
	 */
	public static final int Remote_Bigger_Local = -2;

	/**
	 * 从断点上传文件成功
	 */
	public static final int Upload_From_Break_Success = 0x00000005;

	/**
	 * 从断点上传文件失败
	 */
	public static final int Upload_From_Break_Failed = -3;

	/**
	 * 上传文件到远端，远端删除文件失败
	 */

	public static final int Delete_Remote_Faild = -4;
	/**
	 * 远端文件不存在
	 */
	public static final int Remote_File_Noexist = -5;
	/**
	 * 本地文件大于远程文件
	 */
	public static final int Local_Bigger_Remote = -6;

	/**
	 * 从断点下载文件成功
	 */
	public static final int Download_From_Break_Success = 0x00000006;
	/**
	 * 从断点下载文件失败
	 */
	public static final int Download_From_Break_Failed = -7;

	/**
	 * 下载全新文件成功
	 */
	public static final int Download_New_Success = 0x00000007;

	/**
	 * 下载全新文件失败
	 */
	public static final int Download_New_Failed = -8;

	/**
	 * 连接失败
	 */
	public static final int Connect_Error = -9;

	/**
	 * 获取节点信息
	 */
	public String getNodeInfo();

	/**
	 * 发送消息到指定接收方
	 * 
	 * @param message
	 *            消息实体
	 * @param receiverNode
	 *            接收方的成员名
	 */
	public void sendObject(Serializable message, String receiverNode);

	/**
	 * 发送消息
	 * 
	 * @param message
	 *            消息实体
	 * @param timeout
	 *            发送消息超时
	 */
	public void sendObject(Serializable message, long timeout);

	/**
	 * 上传文件
	 * 
	 * @param localPath
	 *            本地路径
	 * @param remotePath
	 *            远程路径
	 * @return 上传成功或者失败的提示信息码：参考{@link ICommunicate}
	 */
	public int upload(String localPath, String remotePath);

	/**
	 * 下载文件
	 * 
	 * @param remotePath
	 *            远端文件路径
	 * @param localPath
	 *            下载后保存的本地文件路径
	 * @return 下载文件成功或失败的提示信息码：参考{@link ICommunicate}
	 */
	public int download(String remotePath, String localPath);

	/**
	 * 创建目录
	 * 
	 * @param dirPath
	 *            目录的绝对路径
	 * @return 创建目录成功或者失败的提示信息码：参考{@link ICommunicate}
	 */
	public int mkdir(String dirPath);

	/**
	 * 删除目录
	 * 
	 * @param dirPath
	 *            文件夹的绝对路径
	 * @return 删除文件夹成功或者失败的提示信息码：参考{@link ICommunicate}
	 */
	public int rmdir(String dirPath);

}
