/*
 * Reads framed packets from the client's socket on its own thread and hands each decoded message
 * to the ReceiveMsg callbacks. Each socket read is appended to a shared ByteFixedBuffer, and
 * complete frames are then cut off it one at a time. A frame is a 6-byte header, whose second and
 * third shorts give the total frame length and the packet type, followed by a body of
 * tag-length-value fields. Answers that carry a sequence number also remove that entry from the
 * shared send pool and free a DataWindow slot, which is how sends made by SendThread get
 * acknowledged.
 */
package com.ralsarex.netmsg.server;

import com.ralsarex.netmsg.MsgConst;
import com.ralsarex.netmsg.NetMsgclient;
import com.longkey.messageserver.cache.pool.BufferedPool;
import com.longkey.messageserver.communicate.ByteFixedBuffer;
import com.longkey.messageserver.socket.SocketClient;
import com.longkey.messageserver.socket.SocketIO;
import com.longkey.messageserver.thread.ThreadTerminateable;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

public class RecvThread extends ThreadTerminateable{  
  
	/**
	 * Header size in bytes: three shorts, namely an unread leading short, the total frame length
	 * including this header, and the packet type.
	 */
	public static final int HEAD_LENGTH = 6;
	
	/**
	 * Pause in milliseconds between checks while no connected socket is available.
	 */
	private static final long SLEEP_TIME = 3000;
	
	private SocketClient socketClient;
    private ReceiveMsg receiveMsg;
    /**
     * These are the same buffer, pool and window objects NetMsgclient hands to SendThread, so
     * removals and releases made here change what that thread sends.
     */
    private ByteFixedBuffer buffer;
    private BufferedPool<Integer,SendMsgBean> pool;
    private DataWindow dataWin;
    
    private static Logger logger = Logger.getLogger(RecvThread.class.getName());
        
    public RecvThread(final NetMsgclient msgclient) {
    	socketClient = msgclient.getSocketClient();
    	receiveMsg = msgclient.getReceiveMsg();
    	buffer  = msgclient.getByteFixedBuffer();
    	pool = msgclient.getPool();
    	dataWin = msgclient.getDataWin();
    }
 
   
    public void run() {
    	setRunflag(true);
    	
    	// Staging array for one socket read; at most 5120 bytes are appended to the buffer per
    	// read.
    	byte[] data = new byte[5120];
		readLoop:while(this.getRunflag()) {
			SocketIO socketIO = socketClient.getSocketIO();
    		try{
    			// The connection is fetched again on every pass, so a reconnect is picked up;
    			// until then the thread polls every 3 s instead of failing.
    			if(socketIO == null || !socketIO.isConnected()) {
    				sleep(SLEEP_TIME);
    				continue;
    			}
    			
				int len = socketIO.in(data);
				
				synchronized (buffer) {
					buffer.write(data,len);
				}
				
				// Drains every complete frame already buffered before blocking on the socket
				// again; a partial frame sends control back to readLoop for more bytes.
				while (true) {				
					int length;
					
					synchronized (buffer) {
						length = buffer.length();
					}
					
					if (length < HEAD_LENGTH) {
						continue readLoop;
					}
					
					byte[] recv = null;
					synchronized (buffer) {
						recv = buffer.read(HEAD_LENGTH);
					}
					
					ByteBuffer buf = ByteBuffer.wrap(recv);
					
					// The header shorts are signed: a length field of 30 gives bodyLength 24,
					// while any value above 32767 reads as negative and ends in the package error
					// below.
					buf.getShort();
					int packageLength = buf.getShort();
					int bodyLength = packageLength - HEAD_LENGTH;
					short headType = buf.getShort();
					
					if (bodyLength < 0) {
						throw new IOException("package error");
					}
					
					if(bodyLength > 0) {
						// The body has not fully arrived, so the buffer is rolled back and more
						// data is read from the socket before this frame is tried again.
						if (bodyLength > buffer.length()) {
							synchronized (buffer) {
								buffer.rollBack();
								continue readLoop;
							}
						}
						
				        byte[] body = null;
            			synchronized(buffer) {
            				body = buffer.read(bodyLength);
            			}
            			buf = ByteBuffer.wrap(body);
					}else{
						// No body: an empty buffer, so doParse reads no fields.
						buf = ByteBuffer.allocate(0);
					}
					
					doParse(buf, headType);	
				}
	    	}catch(IOException err){
	    		socketIO.close();
				logger.error(err);
			}catch(IllegalArgumentException err) {
	    		socketIO.close();
				logger.error(err);
			}catch(RuntimeException err) {
				logger.error(err);
			}catch(InterruptedException err) {
				break;
			}
		}
		
		setRunflag(false);
    }



	/**
	 * Decodes one frame body by packet type and passes the filled bean to ReceiveMsg. A
	 * variable-length field is a type short, then a length short that counts these 4 bytes too,
	 * then length-4 value bytes; length 10, for example, carries a 6-byte value. An unknown packet
	 * type raises IOException, which closes the connection.
	 */
	private void doParse(ByteBuffer buf, short headType) throws IOException, InterruptedException {
				
		if(headType == Constants.NET_HEAD_UP[2]) {
			
			String sequenceId = null;
			String sendNum = null;
			String receiveNum = null;
			String msgRecTime = null;
			String msgContent = null;
			
			UpMsgBean msgBean = new UpMsgBean();
			
			// In an upstream message, an unrecognised field type stops parsing; fields after it
			// are dropped, but the bean is still delivered.
			while (buf.remaining() > 0) {
				short type = buf.getShort();
				
				if(type == 12){
					short length = buf.getShort();
					checkLength(buf, length);
					byte[] byt = new byte[length - 4];
			        buf.get(byt, 0, length - 4);							
			        sequenceId = new String(byt);
			        msgBean.setSequenceId(sequenceId);
				}else if(type == 13) {
					short length = buf.getShort();
					checkLength(buf, length);
					byte[] byt = new byte[length - 4];
			        buf.get(byt, 0, length - 4);							
			        sendNum = new String(byt);
			        msgBean.setSendNum(sendNum);
				}else if(type == 14) {
					short length = buf.getShort();
					checkLength(buf, length);
					byte[] byt = new byte[length - 4];
			        buf.get(byt, 0, length - 4);							
			        receiveNum = new String(byt);
			        msgBean.setReceiveNum(receiveNum);
				}else if(type == 19) {
					short length = buf.getShort();
					checkLength(buf, length);
					byte[] byt = new byte[length - 4];
			        buf.get(byt, 0, length - 4);							
			        msgRecTime = new String(byt);
			        msgBean.setMsgRecTime(msgRecTime);
				}else if(type == 20) {
					short length = buf.getShort();
					checkLength(buf, length);
					byte[] byt = new byte[length - 4];
			        buf.get(byt, 0, length - 4);							
			        // Only the content field is decoded as GB2312; the other strings use the
			        // platform default charset.
			        msgContent = new String(byt,"GB2312");
			        msgBean.setMsgContent(msgContent);
				}else {
					break;
				}
			}
			receiveMsg.getUpMsg(msgBean);
			
		}else if(headType == Constants.NET_HEAD_MSGRETURN_RSQ[2]) {
			String sequenceId = null;
			String msgId = null;
			String sendNum = null;
			String receiveNum = null;
			String submitTime=null ;
			String sendTime = null;
			String msgStatus = null;
			int msgErrStatus = 0;
			
			ReturnMsgBean returnBean = new ReturnMsgBean();
			
			while (buf.remaining() > 0) {
				short type = buf.getShort();
				
				if(type == 12){
					short length = buf.getShort();
					checkLength(buf, length);
					byte[] byt = new byte[length - 4];
			        buf.get(byt, 0, length - 4);							
			        sequenceId = new String(byt);
			        returnBean.setSequenceId(sequenceId);
				}else if(type == 11){
					short length = buf.getShort();
					checkLength(buf, length);
					byte[] byt = new byte[length - 4];
			        buf.get(byt, 0, length - 4);							
			        msgId = new String(byt);
			        returnBean.setMsgId(msgId);
				}else if(type == 13) {
					short length = buf.getShort();
					checkLength(buf, length);
					byte[] byt = new byte[length - 4];
			        buf.get(byt, 0, length - 4);							
			        sendNum = new String(byt);
			        returnBean.setSendNum(sendNum);
				}else if(type == 14) {
					short length = buf.getShort();
					checkLength(buf, length);
					byte[] byt = new byte[length - 4];
			        buf.get(byt, 0, length - 4);							
			        receiveNum = new String(byt);
			        returnBean.setReceiveNum(receiveNum);
				}else if(type == 15) {
					short length = buf.getShort();
					checkLength(buf, length);
					byte[] byt = new byte[length - 4];
			        buf.get(byt, 0, length - 4);							
			        submitTime = new String(byt);
			        returnBean.setSubmitTime(submitTime);
				}else if(type == 16) {
					short length = buf.getShort();
					checkLength(buf, length);
					byte[] byt = new byte[length - 4];
			        buf.get(byt, 0, length - 4);							
			        sendTime = new String(byt);
			        returnBean.setSendTime(sendTime);
				}else if(type == 17) {
					short length = buf.getShort();
					checkLength(buf, length);
					byte[] byt = new byte[length - 4];
			        buf.get(byt, 0, length - 4);							
			        msgStatus = new String(byt);
			        returnBean.setMsgStatus(msgStatus);
				}else if(type == 18) {
					buf.getShort();
					msgErrStatus = buf.getInt();
					returnBean.setMsgErrStatus(msgErrStatus);
				}else {
					short length = buf.getShort();
					checkLength(buf, length);
					buf.position(buf.position() + length - 4);
				}
			}
			receiveMsg.getReturnMsg(returnBean);
			
		}else if(headType == MsgConst.NET_HEAD_BODY_RSP[2]){
			String messId = null;
			int seqId = 0;
			int ret = 0;
			
			AnswerBean answerBean = new AnswerBean();
			
			while (buf.remaining() > 0) {
				short type = buf.getShort();
				
				if(type == 1){
					buf.getShort();
					ret = buf.getInt();
			        answerBean.setStatus(ret);
				}else if(type == 4){
					buf.getShort();
					seqId = buf.getInt();
					pool.remove(seqId);
					dataWin.del();
			        answerBean.setSeqId(Integer.toString(seqId));
				}else if(type == 11){
					short length = buf.getShort();
					checkLength(buf, length);
					byte[] byt = new byte[length - 4];
			        buf.get(byt, 0, length - 4);							
			        messId = new String(byt);
			        answerBean.setMsgId(messId);
				}else {
					short length = buf.getShort();
					checkLength(buf, length);
					buf.position(buf.position() + length - 4);
				}
			}
			receiveMsg.getAnswer(answerBean);
		}else if(headType == MsgConst.NET_HEAD_BODY_HEATBEAT_RSP[2]){
			// heartbeat response carries nothing to handle
		}else{
        	throw new IOException("receive error package");
		}
	}

	/**
	 * Rejects a length smaller than the field's own 4-byte tag and length, or one whose value
	 * would run past the body, e.g. length 20 with only 10 bytes left.
	 */
	private static void checkLength(ByteBuffer buf, short length) throws IOException {
		if (length < 4 || length - 4 > buf.remaining()) {
			throw new IOException("package error");
		}
	}
	
}
