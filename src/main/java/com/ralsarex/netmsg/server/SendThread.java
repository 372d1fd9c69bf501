/*
 * Sends queued messages from the shared pool on its own thread while the client's socket is
 * connected. Each pass takes up to 20 entries and writes each one as a record, leaving it in the
 * pool. RecvThread removes an entry and frees its DataWindow slot when its answer arrives, so an
 * entry not yet acknowledged can come back in a later batch and be sent again, up to a retry
 * limit. The window's sleep time paces the sends, and the socket is closed when the thread is
 * interrupted.
 */
package com.ralsarex.netmsg.server;

import com.ralsarex.netmsg.NetMsgclient;
import com.longkey.messageserver.cache.pool.BufferedPool;
import com.longkey.messageserver.socket.SocketClient;
import com.longkey.messageserver.socket.SocketIO;
import com.longkey.messageserver.thread.ThreadTerminateable;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

public class SendThread extends ThreadTerminateable{  

	private static final int BATCH_SIZE = 20;
	private static final long SLEEP_TIME = 50;
	private static final int RETRY_MAX = 3;
	
	private SocketClient socketClient;
	
    private BufferedPool<Integer,SendMsgBean> pool;
    
    private DataWindow dataWin;
    
    private static Logger logger = Logger.getLogger(SendThread.class.getName());  
        
    public SendThread(final NetMsgclient msgclient) {
    	socketClient = msgclient.getSocketClient();
    	pool = msgclient.getPool();
    	dataWin = msgclient.getDataWin();
    }
    
    public void run() {
    	setRunflag(true);
    	
    	List<SendMsgBean> sendMsgBeans = null;
		while (getRunflag()) {
    		try{
    			SocketIO socketIO = socketClient.getSocketIO();
    			if(socketIO == null || !socketIO.isConnected()) {
    				Thread.sleep(SLEEP_TIME);
    				continue;
    			}
                try {
                	sendMsgBeans = pool.getBatch(0, BATCH_SIZE, true, true, true);
                } catch (IOException err) {
                    logger.error(err);
                    sendMsgBeans = null;
                }

                if (sendMsgBeans == null) {
                    Thread.sleep(SLEEP_TIME);
                    continue;
                }

                int retryCount;
                for (SendMsgBean bean : sendMsgBeans) {
                	retryCount = bean.getRetryCount();
                	
                	// Entries marked NOT_RETRY, or already sent more than RETRY_MAX times, leave
                	// the pool but are still sent this once. If the pool keeps returning a bean,
                	// its count goes 0, 1, 2, 3, 4 over five passes, and it is removed on the
                	// fifth, giving five sends.
                	if (retryCount == SendMsgBean.NOT_RETRY
                			|| retryCount > RETRY_MAX) {
                		try {
							pool.remove(bean.getSequenceId());
						} catch (IOException e) {
						}
                	}

					try {
						// A window slot is taken before each write; RecvThread's answer handling
						// or the catch below releases it.
						dataWin.add();
						socketIO.out(Parse.recordCommon(
								1,
								bean.getExtSendNum(),
								bean.getReceiveNum(),
								bean.getMsgContent(),
								bean.getIsNeedReport(),
								bean.getSequenceId()));
					} catch (IOException err) {
						logger.error(err);
						// No answer comes for a failed write, so its slot is released here. The
						// rest of the batch is abandoned; unsent entries stay in the pool.
						dataWin.del();
						break;
					}

					if (retryCount != SendMsgBean.NOT_RETRY) {
						retryCount++;
						bean.setRetryCount(retryCount);
					}

					// Pacing between records: the window's current delay plus a fixed 200 ms.
					Thread.sleep(dataWin.getSleepTime());
					Thread.sleep(200);

                }

                // A short batch means the pool is nearly drained, so the thread waits before
                // polling again.
                if (sendMsgBeans.size() < BATCH_SIZE) {
                    Thread.sleep(SLEEP_TIME);
                }
	    	} catch(InterruptedException err) {
				break;
			}
		}

		SocketIO socketIO = socketClient.getSocketIO();
		if(socketIO != null) {
			socketIO.close();
		}

		setRunflag(false);
    }
}
