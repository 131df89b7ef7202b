/*
 * Edits a formula held as a text field value, using the cursor position the client reports for a
 * related list control. Insertion and backspace each read the cursor with getCursorIndex, rewrite
 * the model value, then queue a client action that moves the textarea caret to the new index;
 * setCursorIndex queues only that action. Backspace deletes a whole trailing token or operator
 * rather than one character.
 */
package kd.bos.designer.property.print;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;

public class FormulaEditHelper {

	/**
	 * Two-character operators come before "=", "<" and ">" so that backspace after "a != " removes
	 * "!=" whole, instead of matching "=" first and leaving "a !".
	 */
	private static final String[] Operaters = new String[] { "+", "-", "*", "/", "!=", "<>", "<=", ">=", "=", "<", ">" };
	private static final String CURSOR_INDEX = "cursorIndex";
	private static final String CTRL_KEY = "ctrlKey";
	private static final String SET_TEXTAREA_CURSOR_POSITION = "setTextareaCursorPosition";

	/**
	 * 公式插入
	 */
	public static void insertExpression(IFormView view, String ctrlListKey, String ctrlKey, String text) {
		int pos = getCursorIndex(view, ctrlListKey, ctrlKey);
		String expression = (String) view.getModel().getValue(ctrlKey);
		int cursorIndex = pos;
		// A blank formula gets the text bare with the caret at its end; otherwise the text is
		// padded with spaces, e.g. "a" at pos 1 with "+" becomes "a + " and the caret moves to 1 +
		// 3 = 4.
		if (StringUtils.isBlank(expression)) {
			expression = text;
			cursorIndex = expression.length();
		} else {
			String insertStr = " " + text + " ";
			expression = insertCharacter(expression, insertStr, pos);
			cursorIndex = pos + insertStr.length();
		}
		view.getModel().setValue(ctrlKey, expression);
		Map<String, Object> cursorMap = new HashMap<>();
		cursorMap.put(CURSOR_INDEX, cursorIndex);
		cursorMap.put(CTRL_KEY, ctrlKey);
		IClientViewProxy proxy = view.getService(IClientViewProxy.class);
		proxy.addAction(SET_TEXTAREA_CURSOR_POSITION, cursorMap);
	}

	/**
	 * 公式回退删除
	 */
	public static void backSpaceExpression(IFormView view, String ctrlListKey, String ctrlKey) {
		String expression = (String) view.getModel().getValue(ctrlKey);
		if (StringUtils.isBlank(expression)) {
			return;
		}
		int cursorIndex = getCursorIndex(view, ctrlListKey, ctrlKey);
		String part1 = expression.substring(0, cursorIndex);
		String part2 = expression.substring(cursorIndex);
		String partDel = part1;
		// Each operator found past index 0 trims partDel to what follows it; if only blanks
		// follow, the operator itself is the token to delete. E.g. part1 "a + " gives "+", while
		// part1 "a + b" gives " b" and the search goes on.
		for (String str : Operaters) {
			int lastIndex = partDel.lastIndexOf(str);
			if (lastIndex > 0) {
				partDel = partDel.substring(lastIndex + str.length());
				if ("".equals(partDel.trim())) {
					partDel = str;
					break;
				}
			}
		}

		// The last non-blank space-separated piece is the token removed; for " b" that is "b", so
		// "a + b" becomes "a + " with the caret at 4.
		String[] fieldList = partDel.split(" ");
		for (int i = fieldList.length - 1; i >= 0; i--) {
			if (!"".equals(fieldList[i].trim())) {
				partDel = fieldList[i];
				break;
			}
		}
		expression = part1.substring(0, part1.lastIndexOf(partDel)) + part2;
		cursorIndex = part1.substring(0, part1.lastIndexOf(partDel)).length();
		view.getModel().setValue(ctrlKey, expression);
		Map<String, Object> cursorMap = new HashMap<>();
		cursorMap.put(CURSOR_INDEX, cursorIndex);
		cursorMap.put(CTRL_KEY, ctrlKey);
		IClientViewProxy proxy = view.getService(IClientViewProxy.class);
		proxy.addAction(SET_TEXTAREA_CURSOR_POSITION, cursorMap);
	}

	/**
	 * 插入字符到指定位置
	 */
	public static String insertCharacter(String source, String insertStr, int pos) {
		// A position past the end is clamped, so the text is appended.
		if (source.length() < pos) {
			pos = source.length();
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < pos; i++) {
			sb.append(source.charAt(i));
		}
		sb.append(insertStr);
		for (int i = pos; i < source.length(); i++) {
			sb.append(source.charAt(i));
		}
		return sb.toString();
	}

	/**
	 * 获取光标位置
	 */
	public static int getCursorIndex(IFormView view, String ctrlListKey, String ctrlKey) {
		String textValue = (String) view.getModel().getValue(ctrlKey);
		// Without a reported position the caret defaults to the end of the current text, or to 0
		// when it is blank.
		int cursorIndex = StringUtils.isBlank(textValue) ? 0 : textValue.length();
		IClientViewProxy proxy = view.getService(IClientViewProxy.class);
		Object listPostData = proxy.getViewState(ctrlListKey);
		if (listPostData instanceof Map) {
			Map<String, Object> map = (Map<String, Object>) listPostData;
			// The view state either nests positions under "focus" or keys them directly by control
			// key; each stored value must be an Integer.
			if (map.get("focus") != null) {
				Map<String, Object> focus = (Map<String, Object>) map.get("focus");
				if (focus.get(ctrlKey) != null) {
					cursorIndex = (Integer) focus.get(ctrlKey);
				}
			} else {
				if (map.get(ctrlKey) != null) {
					cursorIndex = (Integer) map.get(ctrlKey);
				}
			}
		}
		return cursorIndex;
	}

	/**
	 * 设置光标位置
	 */
	public static void setCursorIndex(IFormView view, String ctrlKey, int focusIndex) {
		// Queues the caret move without touching the model value.
		Map<String, Object> cursorMap = new HashMap<>();
		cursorMap.put(CTRL_KEY, ctrlKey);
		cursorMap.put(CURSOR_INDEX, focusIndex);
		IClientViewProxy proxy = view.getService(IClientViewProxy.class);
		proxy.addAction(SET_TEXTAREA_CURSOR_POSITION, cursorMap);
	}
}
