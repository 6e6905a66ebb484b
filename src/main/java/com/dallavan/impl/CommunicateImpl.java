/*
 * Connects cluster nodes in two ways. The constructor starts a listener thread that accepts one
 * TCP connection per message, reads one serialized object and posts any BaseEventObject to the
 * local event bus. send opens a new socket to the host:port set under member.<name> and writes one
 * object. Each FTP operation opens its own session through connect, does its work and closes the
 * session in finally via disconnect, turning IOException into an ICommunicate status code. upload
 * and download compare remote and local sizes to choose a new transfer, a resumed one or a
 * refusal.
 */
package com.dallavan.impl;

import com.dallavan.ICommunicate;
import com.dallavan.MessageSendException;
import com.dallavan.NodeInitException;
import com.dallavan.NodeNotExistException;
import com.dallavan.ServiceStartException;
import com.event.BaseEventObject;
import com.event.BaseEventUtil;
import com.platform.Activator;
import com.system.IGlobalParameter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 节点通信实现
 * 
 * 节点间消息：每个TCP连接发送一个序列化对象，收到的BaseEventObject投递到本地事件总线；
 * 文件传输：经FTP服务器，二进制模式。
 * 配置(默认配置文件cloud.ini)：node.name, node.port, member.节点名=host:port,
 * ftp.host, ftp.port, ftp.user, ftp.password
 */
public class CommunicateImpl implements ICommunicate, Runnable {

	private static final Logger log = LoggerFactory.getLogger(CommunicateImpl.class);

	/**
	 * Kept so that send and connect read member and ftp settings on each call, so a changed
	 * setting takes effect without building a new instance.
	 */
	private IGlobalParameter parameter;
	private String nodeName;
	/**
	 * Opened by the constructor; closing it is what ends the receive loop in run.
	 */
	private ServerSocket server;

	/**
	 * Reads node.name and node.port and starts listening on that port.
	 */
	public CommunicateImpl(IGlobalParameter parameter) {
		this.parameter = parameter;
		nodeName = parameter.getProperty("node.name", "");
		int port = parameter.getProperty("node.port", 0);
		// A missing key yields its default (empty name or port 0), so either omission stops
		// construction before any socket is opened.
		if (nodeName.length() == 0 || port <= 0) {
			throw new NodeInitException("节点配置node.name或node.port缺失");
		}
		try {
			// Fails with IOException when the port is already bound, for example by another node
			// in the same JVM.
			server = new ServerSocket(port);
		} catch (IOException e) {
			throw new ServiceStartException("节点端口" + port + "无法打开", e);
		}
		Thread thread = new Thread(this, "CommunicateImpl");
		// Daemon, so the blocked accept loop does not keep the JVM alive on its own.
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * 接收其他节点的消息，投递到本地事件总线
	 */
	@Override
	public void run() {
		// accept blocks until a peer connects; close() makes it throw, and the next check of
		// isClosed leaves the loop.
		while (!server.isClosed()) {
			try (Socket socket = server.accept();
					ObjectInputStream in = new ObjectInputStream(socket.getInputStream())) {
				// Exactly one object is read per connection; the try-with-resources closes the
				// socket afterwards, so a sender must open a new connection for each message.
				Object message = in.readObject();
				// Objects of any other type are read and dropped without a log entry.
				if (message instanceof BaseEventObject) {
					BaseEventUtil util = (BaseEventUtil) Activator.getService(BaseEventUtil.class.getName());
					util.postEvent((BaseEventObject) message);
				}
			} catch (Exception e) {
				// Skips logging the exception that close() causes in accept, so a normal shutdown
				// logs nothing.
				if (!server.isClosed()) {
					log.error("接收节点消息异常:", e);
				}
			}
		}
	}

	public void close() {
		try {
			server.close();
		} catch (IOException e) {
			log.error("关闭节点端口异常:", e);
		}
	}

	@Override
	public String getNodeInfo() {
		return nodeName;
	}

	@Override
	public void sendObject(Serializable message, String receiverNode) {
		// A timeout of 0 makes Socket.connect wait without limit.
		send(message, receiverNode, 0);
	}

	/**
	 * The receiver is the message's target ID; the timeout is in milliseconds, 0 waits without
	 * limit.
	 */
	@Override
	public void sendObject(Serializable message, long timeout) {
		// The message must be a BaseEventObject, because the receiver is taken from its targetID.
		send(message, ((BaseEventObject) message).getTargetID(), (int) timeout);
	}

	private void send(Serializable message, String receiverNode, int timeout) {
		String member = parameter.getProperty("member." + receiverNode, "");
		int split = member.lastIndexOf(':');
		if (split < 0) {
			throw new NodeNotExistException("节点不存在:" + receiverNode);
		}
		try (Socket socket = new Socket()) {
			try {
				socket.connect(new InetSocketAddress(member.substring(0, split),
						Integer.parseInt(member.substring(split + 1))), timeout);
			} catch (IOException e) {
				// An unreachable peer is reported as NodeNotExistException, like an unknown one,
				// while failures after connecting become MessageSendException.
				throw new NodeNotExistException("节点无法连接:" + receiverNode + "," + member, e);
			}
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			out.writeObject(message);
			out.flush();
		} catch (IOException e) {
			throw new MessageSendException("发送消息到节点" + receiverNode + "失败", e);
		}
	}

	/**
	 * 连接并登录FTP服务器，失败返回null
	 */
	private FTPClient connect() {
		FTPClient ftp = new FTPClient();
		try {
			// Without ftp.port the standard FTP control port is used.
			ftp.connect(parameter.getProperty("ftp.host", ""), parameter.getProperty("ftp.port", FTP.DEFAULT_PORT));
			if (ftp.login(parameter.getProperty("ftp.user", ""), parameter.getProperty("ftp.password", ""))) {
				// Binary type keeps bytes unchanged, which the size comparisons for resuming
				// depend on.
				ftp.setFileType(FTP.BINARY_FILE_TYPE);
				ftp.enterLocalPassiveMode();
				return ftp;
			}
			log.error("FTP登录失败:" + ftp.getReplyString());
		} catch (IOException e) {
			log.error("FTP连接失败:", e);
		}
		// Both a refused login and an IOException end here; callers map the null result to
		// Connect_Error or a failure code.
		disconnect(ftp);
		return null;
	}

	private void disconnect(FTPClient ftp) {
		try {
			if (ftp != null && ftp.isConnected()) {
				ftp.disconnect();
			}
		} catch (IOException e) {
			log.error("FTP断开异常:", e);
		}
	}

	/**
	 * 远端文件大小，不存在返回-1
	 */
	private long remoteSize(FTPClient ftp, String remotePath) throws IOException {
		String size = ftp.getSize(remotePath);
		// Gives -1 when the server returns no size, which upload and download treat as a missing
		// file.
		return size == null ? -1 : Long.parseLong(size.trim());
	}

	/**
	 * 逐级创建目录，已存在的目录创建失败不影响，最后检查目录是否存在
	 */
	private boolean makeDirs(FTPClient ftp, String dirPath) throws IOException {
		// Saved so the working directory can be restored after the existence check.
		String home = ftp.printWorkingDirectory();
		String path = "";
		// For "/a/b" the parts are "", "a", "b", giving "/", "/a/", "/a/b/"; makeDirectory's
		// result is ignored, because a level that already exists is expected to fail.
		for (String name : dirPath.split("/")) {
			path += name + "/";
			ftp.makeDirectory(path);
		}
		// Only this check decides success: it is false when a level could not be made, for example
		// when a path component is a file.
		boolean exists = ftp.changeWorkingDirectory(dirPath);
		ftp.changeWorkingDirectory(home);
		return exists;
	}

	@Override
	public int upload(String localPath, String remotePath) {
		FTPClient ftp = connect();
		if (ftp == null) {
			return Connect_Error;
		}
		File local = new File(localPath);
		long remoteSize = -1;
		try {
			String parent = new File(remotePath).getParent();
			// The parent of "/a/b/up.txt" is "/a/b"; a bare file name has no parent and needs no
			// directory.
			if (parent != null && !makeDirs(ftp, parent)) {
				return Create_Directory_Fail;
			}
			// For a 10-byte local file: remote -1 gives a new upload, 10 gives File_Exits, 12 is
			// refused, and 4 skips 4 local bytes and appends the remaining 6.
			remoteSize = remoteSize(ftp, remotePath);
			if (remoteSize == local.length()) {
				return File_Exits;
			}
			if (remoteSize > local.length()) {
				return Remote_Bigger_Local;
			}
			try (InputStream in = new FileInputStream(local)) {
				if (remoteSize < 0) {
					return ftp.storeFile(remotePath, in) ? Upload_New_File_Success : Upload_New_File_Failed;
				}
				// 断点续传：从远端文件大小处追加
				in.skip(remoteSize);
				return ftp.appendFile(remotePath, in) ? Upload_From_Break_Success : Upload_From_Break_Failed;
			}
		} catch (IOException e) {
			log.error("上传文件失败:" + localPath, e);
			// remoteSize is still -1 when the failure came before the size was read, so the error
			// counts as a failed new upload.
			return remoteSize < 0 ? Upload_New_File_Failed : Upload_From_Break_Failed;
		} finally {
			disconnect(ftp);
		}
	}

	@Override
	public int download(String remotePath, String localPath) {
		FTPClient ftp = connect();
		if (ftp == null) {
			return Connect_Error;
		}
		File local = new File(localPath);
		// The mode depends only on whether the local file exists, so an existing empty file
		// resumes from offset 0 and reports a resumed download.
		boolean resume = local.exists();
		try {
			long remoteSize = remoteSize(ftp, remotePath);
			if (remoteSize < 0) {
				return Remote_File_Noexist;
			}
			if (resume && local.length() == remoteSize) {
				return File_Exits;
			}
			if (resume && local.length() > remoteSize) {
				return Local_Bigger_Remote;
			}
			// 断点续传：从本地文件大小处继续下载
			ftp.setRestartOffset(resume ? local.length() : 0);
			try (OutputStream out = new FileOutputStream(local, resume)) {
				if (ftp.retrieveFile(remotePath, out)) {
					return resume ? Download_From_Break_Success : Download_New_Success;
				}
			}
		} catch (IOException e) {
			log.error("下载文件失败:" + remotePath, e);
		} finally {
			disconnect(ftp);
		}
		// Reached when retrieveFile returns false or an IOException was logged.
		return resume ? Download_From_Break_Failed : Download_New_Failed;
	}

	@Override
	public int mkdir(String dirPath) {
		FTPClient ftp = connect();
		try {
			// A failed connect (null) gives Create_Directory_Fail without any server call.
			return ftp != null && makeDirs(ftp, dirPath) ? Create_Directory_Success : Create_Directory_Fail;
		} catch (IOException e) {
			log.error("创建目录失败:" + dirPath, e);
			return Create_Directory_Fail;
		} finally {
			disconnect(ftp);
		}
	}

	@Override
	public int rmdir(String dirPath) {
		FTPClient ftp = connect();
		try {
			// A removal the server refuses returns false and maps to Delete_Directory_Fail, as
			// does a failed connect.
			return ftp != null && ftp.removeDirectory(dirPath) ? Delete_Directory_Success : Delete_Directory_Fail;
		} catch (IOException e) {
			log.error("删除目录失败:" + dirPath, e);
			return Delete_Directory_Fail;
		} finally {
			disconnect(ftp);
		}
	}
}
