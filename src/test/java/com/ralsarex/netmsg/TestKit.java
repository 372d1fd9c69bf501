/*
 * Callbacks run on the client's threads while tests scan the lists, hence CopyOnWriteArrayList
 * everywhere and an await that polls instead of waiting on a signal.
 */
package com.ralsarex.netmsg;

import com.ralsarex.netmsg.server.AnswerBean;
import com.ralsarex.netmsg.server.ReceiveMsgImpl;
import com.ralsarex.netmsg.server.ReturnMsgBean;
import com.ralsarex.netmsg.server.UpMsgBean;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * 测试共用：网关替身的账号、记下回调内容的 ReceiveMsgImpl、等待某条内容到达
 */
public class TestKit {

	public static final String ACCOUNT = "demo";
	public static final String PASSWORD = "secret";

	/** 先交给 ReceiveMsgImpl（打印），再记下 */
	public static class Received extends ReceiveMsgImpl {
		public final List<UpMsgBean> ups = new CopyOnWriteArrayList<UpMsgBean>();
		public final List<ReturnMsgBean> reports = new CopyOnWriteArrayList<ReturnMsgBean>();
		public final List<AnswerBean> answers = new CopyOnWriteArrayList<AnswerBean>();

		public void getUpMsg(UpMsgBean upmsgbean) {
			// super runs first, so a super that throws leaves the bean unrecorded.
			super.getUpMsg(upmsgbean);
			ups.add(upmsgbean);
		}

		public void getReturnMsg(ReturnMsgBean returnmsgbean) {
			super.getReturnMsg(returnmsgbean);
			reports.add(returnmsgbean);
		}

		public void getAnswer(AnswerBean answerbean) {
			super.getAnswer(answerbean);
			answers.add(answerbean);
		}
	}

	/** 最多等 30 秒，返回 list 中第一个符合的元素 */
	public static <T> T await(List<T> list, Predicate<T> match) throws InterruptedException {
		// Polls every 20 ms and rescans the list from the start each time, so an element matched
		// before can be returned again by a later call.
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			for (T t : list) {
				if (match.test(t)) {
					return t;
				}
			}
		}
		// Fails the test with the list's contents in the message.
		throw new AssertionError("30 秒内没有等到: " + list);
	}

	public static <T> long count(List<T> list, Predicate<T> match) {
		return list.stream().filter(match).count();
	}
}
