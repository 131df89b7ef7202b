/*
 * Form plugin for a dialog that picks a display format: the user chooses a format category from a
 * listbox, adjusts its options, and gets back a pattern string held by a FormatModel. On opening,
 * the value passed in is parsed into the model, the listbox is filled, the option controls for the
 * model's type are shown, and the type id is cached in the page cache under CUNRRENT_NODE.
 * Choosing a listbox item replaces the model with a fresh one of that type. Each later field edit
 * rebuilds the pattern into the setting-string field. OK checks the zero-text option and hands the
 * pattern and type alias to the parent form. The fmodel field and the cached type id are the state
 * shared across these callbacks. propertyChanged does nothing while the cached id is absent.
 */
package kd.bos.designer.property.print;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ListboxItem;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Implements ListboxClickListener so the type listbox registered in initialize reports selections
 * to listboxClick.
 */
public class FormatPlugin extends AbstractFormPlugin implements ListboxClickListener {

	/** 列表框的值 */
	static final String	ITEM					= "ITEM";
	/** 格式类型 */
	static final String	TYPE					= "TYPE";

	/** 小数位数 */
	static final String	DECIMAL_DIGITS			= "DECIMAL_DIGITS";
	/** 货币符号 */
	static final String	MONEY_SYMBOL			= "MONEY_SYMBOL";
	/** 千分位分隔符 */
	static final String	KILLO_SEPARATOR			= "KILLO_SEPARATOR";
	/** 格式化字符串 */
	static final String	FORMAT_STRING			= "FORMAT_STRING";

	/** 常规 */
	static final String	NORMAL					= "NORMAL";
	/** 数值 */
	static final String	NUMBER					= "NUMBER";
	/** 货币格式 */
	static final String	MONEY					= "MONEY";
	/** 会计专用 */
	static final String	ACCOUNT					= "ACCOUNT";
	/** 日期 */
	static final String	DATE					= "DATE";
	/** 时间 */
	static final String	TIME					= "TIME";
	/** 百分比 */
	static final String	PERCENT					= "PERCENT";
	/** 分数 */
	static final String	FRACTION				= "FRACTION";
	/** 科学记数 */
	static final String	SCIENCE					= "SCIENCE";

	/** 文本 */
	static final String	TEXT					= "TEXT";
	/** 特殊格式 */
	static final String	SPECIAL					= "SPECIAL";
	/** 自定义 */
	static final String	CUSTOM					= "CUSTOM";

	/** 年 */
	static final String	YEAR					= "YEAR";
	/** 月 */
	static final String	MONTH					= "MONTH";
	/** 日 */
	static final String	DAY						= "DAY";
	static final String	WEEK					= "WEEK";
	/** 时 */
	static final String	HOUR					= "HOUR";
	/** 分 */
	static final String	MINUTE					= "MINUTE";
	/** 秒 */
	static final String	SECOND					= "SECOND";

	/** 末位为0 */
	static final String	ONE						= "ONE";
	/** 末两位为0 */
	static final String	TWO						= "TWO";
	/** 末三位为0 */
	static final String	THREE					= "THREE";
	/** 末四位为0 */
	static final String	FOUR					= "FOUR";
	/** 前一位为0（十） */
	static final String	FIVE					= "FIVE";
	/** 前两位为0（百） */
	static final String	SIX						= "SIX";
	/** 前三位为0（万） */
	static final String	SEVEN					= "SEVEN";
	/** 前四位为0（十万） */
	static final String	EIGHT					= "EIGHT";
	/** 前五位为0（百万） */
	static final String	NINE					= "NINE";
	/** 前六位及前六位以上为0（千万） */
	static final String	TEN						= "TEN";

	static final String	POSTALCODE				= "POSTALCODE";
	static final String	CHINESE_CAPITAL_NUMBER	= "CHINESE_CAPITAL_NUMBER";
	static final String	CHINESE_MINUSCULE_NUMBER= "CHINESE_MINUSCULE_NUMBER";
	static final String	DENOMINATOR				= "DENOMINATOR";

	/**
	 * Value键的值
	 */
	private static final String	VALUE					= "value";

	/** 格式化字符串 */
	private String				SETTING_STRING			= "settingstring";
	/** 确定按钮 */
	private String				BTN_OK					= "btnok";
	/** 取消按钮 */
	private String				BTN_CANCEL				= "btncancel";
	/** 左侧侧类型区域 */
	private String				LISTBOXAP				= "listboxap";

	/** 选中项 */
	private String				CUNRRENT_NODE			= "cunrrentnode";

	/**
	 * Key of the text field for the zero-value text. It is shown only when ZERO_STR_COMBO holds
	 * "1".
	 */
	private String				ZERO_STR				= "zerostr";

	/**
	 * Combo with values "0", "1" and "2". showControls sets "0" for a single-space zero string,
	 * "1" for any other text and "2" for an empty or null one, and getZeroStr maps these back the
	 * same way.
	 */
	private String				ZERO_STR_COMBO			= "zerostrcombo";
	/**
	 * 格式
	 */
	private String				FORMMAT_TYPE			= "formattype";

	/**
	 * Decimal-places field. getScale falls back to 2 when it or its new value is null.
	 */
	private String				SCALE					= "scale";

	/**
	 * Boolean field for tail zeros, copied into the model by setTailZero.
	 */
	private String				TAIL_ZERO				= "tailzero";

	/**
	 * Panel that holds the FORMMAT_TYPE combo. It is shown only for date, time, fraction and
	 * special types.
	 */
	private String				TYPE_PANEL				= "typepanel";

	/**
	 * Panel holding the numeric options: scale, tail zeros, grouping, negative style, currency
	 * symbol and zero text.
	 */
	private String				NUMBER_PANEL			= "numberpanel";

	/**
	 * Currency combo whose item values are index strings. getCurrencySymbol parses them back into
	 * the model's currency index.
	 */
	private String				CURRENCY_SYMBOL			= "currencysymbol";

	private String				THOUSANDTH_SPLIT		= "thousandthsplit";

	/**
	 * Negative-style combo whose items, valued "1" and "3", are rebuilt by initNegativeList.
	 */
	private String				NEGATIVE				= "negative";

	/**
	 * Current format model. afterCreateNewData and every listboxClick replace it, and the
	 * propertyChanged helpers mutate it in place.
	 */
	private FormatModel			fmodel;

	@Override
	public void initialize() {
		// The OK and cancel buttons route to click. The listbox routes to listboxClick.
		addClickListeners(new String[] { BTN_OK, BTN_CANCEL });
		Listbox listbox = getView().getControl(LISTBOXAP);
		listbox.addListboxClickListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// 获取打开参数
		Object value = this.getView().getFormShowParameter().getCustomParams().get(VALUE);
		String format = "";
		if (!ObjectUtils.isEmpty(value)) {
			try {
				// If parsing or the String cast throws, the catch keeps the raw text as the
				// format.
				Map cusInfo = SerializationUtils.fromJsonString((String) value, Map.class);
				format = (String) cusInfo.get("value");
			} catch (Exception ex) {
				format = value.toString();
			}
			// 格式模型
			fmodel = new FormatModel(format);
			// 格式化字符串显示
			getView().getModel().setValue(SETTING_STRING, this.fmodel.getPattern());
		} else {
			// With no opening value, the model starts from its defaults and the setting-string
			// field is left untouched.
			fmodel = new FormatModel();
		}
		// The model's type decides both the active listbox item and which option controls appear.
		int type = fmodel.getType();
		Listbox listbox = getControl(LISTBOXAP);
		List<ListboxItem> listboxItems = getFormatTypes();
		listbox.addItems(listboxItems);
		showControls(type);
		// The page cache holds the selected type id as a string. propertyChanged and returnData
		// read it back; it is written once the fields show the opened format, so the field
		// changes made while opening do not rebuild the pattern from half-filled fields.
		getPageCache().put(CUNRRENT_NODE, String.valueOf(type));
		// Item ids are the formatType keys as strings, matching those built in getFormatTypes.
		listbox.activeItem(String.valueOf(type));
	}

	/**
	 * Only the OK key is handled here. Any other registered button falls through without action.
	 */
	@Override
	public void click(EventObject evt) {
		// 点击确定返回值
			Button btn=(Button) evt.getSource();
			String key = btn.getKey();
			if (BTN_OK.equalsIgnoreCase(key)) {
				Object zerostr = getModel().getValue(ZERO_STR);
				String zerostrcombo = (String) getModel().getValue(ZERO_STR_COMBO);
				// Combo "1" means custom zero text, so an empty text keeps the dialog open with an
				// error instead of returning.
				if (StringUtils.equals(zerostrcombo, "1") && ObjectUtils.isEmpty(zerostr)) {
					getView().showErrorNotification(
							ResManager.loadKDString("请填写其他值为：", "FormatPlugin_0", "bos-noteprint", new Object[0]));
					return;
				}
				// The data is returned to the parent before closing, so the parent receives it
				// while this view is still alive.
				returnData();
				getView().close();
			}
	}

	// 左侧列表选择
	@Override
	public void listboxClick(ListboxEvent evt) {
		String itemId = evt.getItemId();
		// The cached type is removed so that the setValue calls inside showControls reach
		// propertyChanged's early return. It is restored once the controls are set.
		getPageCache().remove(CUNRRENT_NODE);
		int type = Integer.parseInt(itemId);
		// A fresh model means options from the previous type are not carried over into the new
		// one.
		fmodel = new FormatModel();
		fmodel.setType(type);
		showControls(type);
		getPageCache().put(CUNRRENT_NODE, itemId);
		// 自定义不处理
		if (type != FormatModel.CUSTOM) {
			// For every type except custom, the default pattern of the new model replaces the
			// display text. Custom keeps whatever the user has typed.
			getView().getModel().setValue(SETTING_STRING, fmodel.getPattern());
		}
	}

	/**
	 * 单据影响事件
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {

		String currentNode = getPageCache().get(CUNRRENT_NODE);
		// With no cached type the form is still opening and its fields only show the opened
		// format, so nothing is rebuilt.
		if (StringUtils.isEmpty(currentNode)) {
			return;
		}
		// With the empty case already returned, this parse runs for every remaining call. The
		// custom type stops here because its text is edited directly.
		int nodeType = 0;
		if (StringUtils.isNotEmpty(currentNode)) {
			nodeType = Integer.parseInt(currentNode);
			// 自定义不处理
			if (nodeType == FormatModel.CUSTOM) {
				return;
			}
		}
		// Guards callbacks that arrive before any model was created.
		if (fmodel == null) {
			fmodel = new FormatModel();
		}
		fmodel.setType(nodeType);

		String changeName = e.getProperty().getName();
		// The helpers use this value when the changed field is their own key, and read the current
		// model field otherwise.
		Object changeValue = e.getChangeSet()[0].getNewValue();
		// Types with no case below, such as general and text, keep the existing pattern.
		String settingString = this.fmodel.getPattern();
		switch (nodeType) {
			// 数值
			case FormatModel.NUMBER: {
				settingString = setNumberFormatModel(changeName, changeValue);
				break;
			}
			// 货币
			case FormatModel.CURRENCY: {
				settingString = setCurrencyFormatModel(changeName, changeValue);
				break;
			}
			// 会计专用
			case FormatModel.ACCOUNT: {
				settingString = setAccountFormatModel(changeName, changeValue);
				break;
			}
			// 日期
			case FormatModel.DATE:
			// 时间
			case FormatModel.TIME:
			// 分数
			case FormatModel.FRACTION:
			// 特殊
			case FormatModel.SPECIAL: {
				// For these types the new value of whichever field changed becomes the pattern.
				// The visible option is the FORMMAT_TYPE combo, whose item values are patterns.
				settingString = String.valueOf(changeValue);
				break;
			}
			// 百分比
			case FormatModel.PERCENT:
			// 科学
			case FormatModel.SCIENCE: {
				settingString = setPercentFormatModel(changeName, changeValue);
				break;
			}
			default:
				break;
		}
		// Writes the rebuilt pattern to the field that returnData reads on OK.
		this.getModel().setValue(SETTING_STRING, settingString);
	}

	/**
	 * Copies scale, tail zeros, grouping, negative index and zero text into the model, in that
	 * order, then returns the model's resulting pattern.
	 */
	private String setNumberFormatModel(String changeName, Object changeValue) {
		/** 小数点 */
		int scale = getScale(changeName, changeValue);
		this.fmodel.setDecNums(scale);
		/** 去除尾部0 */
		boolean tailZero = getTailZero(changeName, changeValue);
		this.fmodel.setTailZero(tailZero);
		/** 千分位分隔符 */
		boolean thousandthsplit = getThousandthsplit(changeName, changeValue);
		this.fmodel.setHasGroupSep(thousandthsplit);
		/** 负数 */
		int negative = getNegative(changeName, changeValue);
		this.fmodel.setNegativeIndex(negative);
		// Rebuilds the negative-style captions so they reflect the new scale and grouping. For
		// example, scale 2 with grouping gives "(1,234.10)" and "-1,234.10".
		initNegativeList(scale, thousandthsplit);
		/** 显示文本 */
		String zeroStr = getZeroStr(changeName, changeValue);
		this.fmodel.setZeroString(zeroStr);

		return this.fmodel.getPattern();
	}

	/**
	 * Sets the currency index first, then reuses the number path for every other option.
	 */
	private String setCurrencyFormatModel(String changeName, Object changeValue) {
		/** 货币符号 */
		int symbolIndex = getCurrencySymbol(changeName, changeValue);
		this.fmodel.setCurrencyIndex(symbolIndex);

		return setNumberFormatModel(changeName, changeValue);
	}

	/**
	 * Percent and scientific formats. Unlike the number path, grouping and the negative index are
	 * read straight from the model fields, and the negative index is applied only when that field
	 * has a value.
	 */
	private String setPercentFormatModel(String changeName, Object changeValue) {
		/** 小数点 */
		int scale = getScale(changeName, changeValue);
		this.fmodel.setDecNums(scale);
		/** 去除尾部0 */
		boolean tailZero = getTailZero(changeName, changeValue);
		this.fmodel.setTailZero(tailZero);
		/** 千分位分隔符 */
		boolean thousandthsplit = (boolean)getModel().getValue(THOUSANDTH_SPLIT);
		this.fmodel.setHasGroupSep(thousandthsplit);
		/** 负数 */
		Object negativeObj = getView().getModel().getValue(NEGATIVE);
		if(negativeObj != null) {
			int negativeIndex = Integer.parseInt(negativeObj.toString());
			initNegativeList(scale, thousandthsplit);
			this.fmodel.setNegativeIndex(negativeIndex);
		}
		return this.fmodel.getPattern();
	}

	/**
	 * Accounting formats: sets the currency index, then follows the percent path.
	 */
	private String setAccountFormatModel(String changeName, Object changeValue) {
		/** 货币符号 */
		int symbolIndex = getCurrencySymbol(changeName, changeValue);
		this.fmodel.setCurrencyIndex(symbolIndex);
		return setPercentFormatModel(changeName, changeValue);
	}

	/**
	 * Hides the custom pattern panel, shows the controls for the given type, then pushes every
	 * model option into its field. Both callers make sure those writes meet an empty cached type.
	 */
	private void showControls(int type) {
		getView().setVisible(false, new String[] { "formatstringpanel" });
		if (type == FormatModel.GENERAL || type == FormatModel.TEXT) {
			// 常规与文本不需要显示任何值
			getView().setVisible(false, new String[] { TYPE_PANEL, NUMBER_PANEL });
			// General uses the fixed general pattern; text keeps its own. Neither shows options.
			getModel().setValue(SETTING_STRING, type == FormatModel.GENERAL ? FormatModel.getGeneral() : fmodel.getPattern());
		} else if (type == FormatModel.NUMBER) {
			getView().setVisible(false, new String[] { TYPE_PANEL });
			getView().setVisible(true, new String[] { NUMBER_PANEL });
			getView().setVisible(false, new String[] { CURRENCY_SYMBOL });
			// Maps the model's zero string to the combo: a single space gives 0, empty or null
			// gives 2, anything else gives 1 and reveals the text field.
			if (" ".equals(fmodel.getZeroString())) {
				this.getModel().setValue(ZERO_STR_COMBO, 0);
				getView().setVisible(false, new String[] { ZERO_STR });
			} else if ("".equals(fmodel.getZeroString()) || fmodel.getZeroString() == null) {
				this.getModel().setValue(ZERO_STR_COMBO, 2);
				getView().setVisible(false, new String[] { ZERO_STR });
			} else {
				this.getModel().setValue(ZERO_STR_COMBO, 1);
				getView().setVisible(true, new String[] { ZERO_STR });
			}
			getView().setVisible(true, new String[] { ZERO_STR_COMBO });
			getView().setVisible(true, new String[] { THOUSANDTH_SPLIT });
			getView().setVisible(true, new String[] { TAIL_ZERO });
			getView().setVisible(true, new String[] { NEGATIVE });
			// Number captions follow the model's grouping flag. The currency branch passes true
			// for grouping instead.
			this.initNegativeList(this.fmodel.getDecNums(), fmodel.hasGroupSep());
		} else if (type == FormatModel.CURRENCY) {
			getView().setVisible(false, new String[] { TYPE_PANEL });
			getView().setVisible(true, new String[] { NUMBER_PANEL });
			getView().setVisible(true, new String[] { CURRENCY_SYMBOL });
			if (" ".equals(fmodel.getZeroString())) {
				this.getModel().setValue(ZERO_STR_COMBO, 0);
				getView().setVisible(false, new String[] { ZERO_STR });
			} else if ("".equals(fmodel.getZeroString()) || fmodel.getZeroString() == null) {
				this.getModel().setValue(ZERO_STR_COMBO, 2);
				getView().setVisible(false, new String[] { ZERO_STR });
			} else {
				this.getModel().setValue(ZERO_STR_COMBO, 1);
				getView().setVisible(true, new String[] { ZERO_STR });
			}
			getView().setVisible(true, new String[] { ZERO_STR_COMBO });
			getView().setVisible(false, new String[] { THOUSANDTH_SPLIT });
			getView().setVisible(true, new String[] { NEGATIVE });
			getView().setVisible(true, new String[] { TAIL_ZERO });
			this.initNegativeList(this.fmodel.getDecNums(), true);
			// Currency items use currencyTexts as captions and index strings as values, e.g. value
			// "0" for the first text.
			ComboEdit currencySymbol = (ComboEdit) getView().getControl(CURRENCY_SYMBOL);
			List<ComboItem> comboItems = new ArrayList<ComboItem>(10);
			for (int i = 0; i < FormatModel.currencyTexts.length; i++) {
				String value = Integer.toString(i);
				String caption = FormatModel.currencyTexts[i];
				ComboItem item = new ComboItem();
				item.setValue(value);
				item.setCaption(new LocaleString(caption));
				comboItems.add(item);
			}
			currencySymbol.setComboItems(comboItems);
		} else if (type == FormatModel.ACCOUNT) {
			getView().setVisible(false, new String[] { TYPE_PANEL });
			getView().setVisible(true, new String[] { NUMBER_PANEL });
			getView().setVisible(false, new String[] { ZERO_STR });
			getView().setVisible(false, new String[] { ZERO_STR_COMBO });
			getView().setVisible(true, new String[] { CURRENCY_SYMBOL });
			getView().setVisible(false, new String[] { THOUSANDTH_SPLIT });
			getView().setVisible(true, new String[] { TAIL_ZERO });
			getView().setVisible(false, new String[] { NEGATIVE });
			ComboEdit currencySymbol = (ComboEdit) getView().getControl(CURRENCY_SYMBOL);
			List<ComboItem> comboItems = new ArrayList<ComboItem>(10);
			// The loop is bounded by the currencyTexts length while captions come from
			// currencySymbols, so both arrays are read at the same indexes.
			for (int i = 0; i < FormatModel.currencyTexts.length; i++) {
				String value = Integer.toString(i);
				String caption = FormatModel.currencySymbols[i];
				ComboItem item = new ComboItem();
				item.setValue(value);
				item.setCaption(new LocaleString(caption));
				comboItems.add(item);
			}
			currencySymbol.setComboItems(comboItems);
		} else if (type == FormatModel.DATE) {
			getView().setVisible(true, new String[] { TYPE_PANEL });
			getView().setVisible(false, new String[] { NUMBER_PANEL });
			ComboEdit formateType = (ComboEdit) getView().getControl(FORMMAT_TYPE);
			List<ComboItem> comboItems = new ArrayList<ComboItem>(10);
			for (int i = 0; i < FormatModel.dateTexts.length; i++) {
				// Item values are lowercased date patterns. The model's pattern is then set as the
				// combo value.
				String value = FormatModel.datePatterns[i].toLowerCase();
				String caption = FormatModel.dateTexts[i];
				ComboItem item = new ComboItem();
				item.setValue(value);
				item.setCaption(new LocaleString(caption));
				comboItems.add(item);
			}
			formateType.setComboItems(comboItems);
			getModel().setValue(FORMMAT_TYPE, fmodel.getPattern());
		} else if (type == FormatModel.TIME) {
			getView().setVisible(true, new String[] { TYPE_PANEL });
			getView().setVisible(false, new String[] { NUMBER_PANEL });
			ComboEdit formateType = (ComboEdit) getView().getControl(FORMMAT_TYPE);
			List<ComboItem> comboItems = new ArrayList<ComboItem>(10);
			for (int i = 0; i < FormatModel.timeTexts.length; i++) {
				// Time items are built the same way, with lowercased patterns as values.
				String value = FormatModel.timePatterns[i].toLowerCase();
				String caption = FormatModel.timeTexts[i];
				ComboItem item = new ComboItem();
				item.setValue(value);
				item.setCaption(new LocaleString(caption));
				comboItems.add(item);
			}
			formateType.setComboItems(comboItems);
			getModel().setValue(FORMMAT_TYPE, fmodel.getPattern());
		} else if (type == FormatModel.PERCENT || type == FormatModel.SCIENCE) {
			getView().setVisible(false, new String[] { TYPE_PANEL });
			getView().setVisible(true, new String[] { NUMBER_PANEL });
			getView().setVisible(false, new String[] { ZERO_STR });
			getView().setVisible(false, new String[] { ZERO_STR_COMBO });
			getView().setVisible(false, new String[] { CURRENCY_SYMBOL });
			getView().setVisible(false, new String[] { THOUSANDTH_SPLIT });
			getView().setVisible(true, new String[] { TAIL_ZERO });
			getView().setVisible(false, new String[] { NEGATIVE });
		} else if (type == FormatModel.FRACTION) {
			getView().setVisible(true, new String[] { TYPE_PANEL });
			getView().setVisible(false, new String[] { NUMBER_PANEL });
			getView().setVisible(false, new String[] { NEGATIVE });
			ComboEdit formateType = (ComboEdit) getView().getControl(FORMMAT_TYPE);
			List<ComboItem> comboItems = new ArrayList<ComboItem>(10);
			for (int i = 0; i < FormatModel.fractionTexts.length; i++) {
				// Fraction pattern values are used as they are, without lowercasing.
				String value = FormatModel.fractionPatterns[i];
				String caption = FormatModel.fractionTexts[i];
				ComboItem item = new ComboItem();
				item.setValue(value);
				item.setCaption(new LocaleString(caption));
				comboItems.add(item);
			}
			formateType.setComboItems(comboItems);
			getModel().setValue(FORMMAT_TYPE, fmodel.getPattern());
		} else if (type == FormatModel.SPECIAL) {
			getView().setVisible(true, new String[] { TYPE_PANEL });
			getView().setVisible(false, new String[] { NUMBER_PANEL });
			ComboEdit formateType = (ComboEdit) getView().getControl(FORMMAT_TYPE);
			List<ComboItem> comboItems = new ArrayList<ComboItem>(10);
			// Special formats come from a map: lowercased keys become values and its LocaleString
			// entries become captions.
			for (Entry<String, LocaleString> entry : FormatModel.specialFormat.entrySet()) {
				ComboItem item = new ComboItem();
				item.setValue(entry.getKey().toLowerCase());
				item.setCaption(entry.getValue());
				comboItems.add(item);
			}
			formateType.setComboItems(comboItems);
			getModel().setValue(FORMMAT_TYPE, fmodel.getPattern());
		} else if (type == FormatModel.CUSTOM) {
			getView().setVisible(false, new String[] { TYPE_PANEL });
			getView().setVisible(false, new String[] { NUMBER_PANEL });
			// Custom shows only the free pattern panel, hiding both option panels.
			getView().setVisible(true, new String[] { "formatstringpanel" });
		} else {
			// Any unknown type hides both option panels.
			getView().setVisible(false, new String[] { TYPE_PANEL });
			getView().setVisible(false, new String[] { NUMBER_PANEL });
		}
		// These writes run for every type, so hidden fields still mirror the model and the
		// propertyChanged helpers can read them.
		getModel().setValue(TAIL_ZERO, fmodel.isTailZero());
		getModel().setValue(CURRENCY_SYMBOL, fmodel.getCurrencyIndex());
		getModel().setValue(SCALE, fmodel.getDecNums());
		getModel().setValue(THOUSANDTH_SPLIT, fmodel.hasGroupSep());
		getModel().setValue(NEGATIVE, fmodel.getNegativeIndex());
		getModel().setValue(ZERO_STR, fmodel.getZeroString());
	}

	// 初始化负数格式可选列表
	private void initNegativeList(int decimal, boolean group) {
		// Builds sample captions for negative numbers. The decimals count down from decimal-1,
		// wrapping mod 10 past 9: decimal 3 gives ".210", decimal 0 gives no decimal part.
		String dd = "";
		StringBuilder sdec = new StringBuilder();

		for (int i = decimal - 1; i >= 0; i--) {
			int n = i;
			if (n >= 10) {
				n %= 10;
			}
			sdec.append(n);
		}

		if (sdec.length() > 0) {
			dd = sdec.insert(0, '.').toString();
		}

		// Grouping only changes the integer sample between "1,234" and "1234".
		String str = group ? "1,234" : "1234";

		final ComboEdit negativeCombo = (ComboEdit) getView().getControl(NEGATIVE);
		List<ComboItem> comboItems = new ArrayList<ComboItem>();
		// The combo is first given an empty list, then given the filled list again after both
		// items are added.
		negativeCombo.setComboItems(comboItems);

		String e = '(' + str + dd + ')';
		ComboItem item = new ComboItem();
		// Only the values "1" and "3" are offered. getNegative defaults to 1, which is the
		// parenthesised style.
		item.setValue("1");
		item.setCaption(new LocaleString(e));
		comboItems.add(item);

		e = '-' + str + dd;
		item = new ComboItem();
		item.setValue("3");
		item.setCaption(new LocaleString(e));
		comboItems.add(item);

		negativeCombo.setComboItems(comboItems);
		// The last item built, the "-" style, is passed to selectedStore.
		negativeCombo.selectedStore(item);
	}

	/**
	 * Builds the map handed to the parent. It echoes the identifying parameters and adds the alias
	 * of the selected type and the pattern.
	 */
	private void returnData() {
		Object formatValue = getView().getModel().getValue(SETTING_STRING);
		Map<String, Object> returnData = new HashMap<>();
		// itemId, metaType and propertyName are copied unchanged from the opening parameters so
		// the parent can match the result to its source.
		returnData.put("itemId", getView().getFormShowParameter().getCustomParams().get("itemId"));
		returnData.put("metaType", getView().getFormShowParameter().getCustomParams().get("metaType"));
		returnData.put("propertyName", getView().getFormShowParameter().getCustomParams().get("propertyName"));
		String itemValue = getPageCache().get(CUNRRENT_NODE);
		if (StringUtils.isNotBlank(itemValue)) {
			// The alias is the display name that formatType maps to the cached type id.
			returnData.put("alias", FormatModel.formatType.get(Integer.parseInt(itemValue)));
		}
		Map<String, Object> map = new HashMap<>();
		map.put(VALUE, formatValue);
		map.put("alias", FormatModel.formatType.get(Integer.parseInt(itemValue)));
		// The value is a JSON string with "value" and "alias", the same map shape that
		// afterCreateNewData parses when the dialog is reopened.
		returnData.put(VALUE, SerializationUtils.toJsonString(map));
		getView().returnDataToParent(returnData);
	}

	// 初始化格式类型列表
	private List<ListboxItem> getFormatTypes() {

		// One listbox item per formatType entry, with the key as the id and the name as the
		// content, in the map's iteration order.
		List<ListboxItem> items = new ArrayList<ListboxItem>(10);
		for (Entry<Integer, String> entry : FormatModel.formatType.entrySet()) {
			ListboxItem item = new ListboxItem();
			item.setId(entry.getKey().toString());
			item.setContent(entry.getValue());
			items.add(item);
		}
		return items;
	}

	// 获取小数点个数
	private int getScale(String changeName, Object changeValue) {
		// Defaults to 2. When the scale itself changed to null, it also uses 2. Otherwise it reads
		// the current field, e.g. "4" gives 4.
		int scale = 2;
		if (this.SCALE.equals(changeName)) {
			scale = Integer.parseInt(changeValue == null ? "2" : changeValue.toString());
		} else {
			Object scaleObj = getModel().getValue(SCALE);
			if (scaleObj != null) {
				scale = Integer.parseInt(scaleObj.toString());
			}
		}
		return scale;
	}

	// 获取去除尾部0
	private boolean getTailZero(String changeName, Object changeValue) {
		// Uses the new value when tail zeros changed, and otherwise unboxes the current field
		// value.
		boolean tailZero = false;
		if (this.TAIL_ZERO.equals(changeName)) {
			tailZero = (Boolean) changeValue;
		} else {
			tailZero = (boolean)this.getModel().getValue(TAIL_ZERO);
		}
		return tailZero;
	}

	// 获取千分位分隔符
	private boolean getThousandthsplit(String changeName, Object changeValue) {
		// The initial true is replaced in both branches, by the new value or by the field value.
		boolean thousandthsplit = true;
		if (this.THOUSANDTH_SPLIT.equals(changeName)) {
			thousandthsplit = (Boolean) changeValue;
		} else {
			thousandthsplit = (boolean)this.getModel().getValue(THOUSANDTH_SPLIT);
		}
		return thousandthsplit;
	}

	// 获取负数格式
	private int getNegative(String changeName, Object changeValue) {
		// Defaults to 1, the parenthesised item that initNegativeList offers first.
		int negativeIndex = 1;
		if (this.NEGATIVE.equals(changeName)) {
			negativeIndex = Integer.parseInt(changeValue == null ? "1" : changeValue.toString());
		} else {
			Object negativeObj = getView().getModel().getValue(NEGATIVE);
			if (negativeObj != null) {
				negativeIndex = Integer.parseInt(negativeObj.toString());
			}
		}
		return negativeIndex;
	}

	// 获取货币符号
	private int getCurrencySymbol(String changeName, Object changeValue) {
		// A null or non-digit new value becomes 0, e.g. "x" gives 0 and "3" gives 3. A stored
		// value is parsed as it is.
		int symbolIndex = 0;
		if (this.CURRENCY_SYMBOL.equals(changeName)) {
			String changeVal = (String) changeValue;
			if (changeVal == null) {
				changeVal = "0";
			} else if (!changeVal.matches("\\d+")) {
				changeVal = "0";
			}
			symbolIndex = Integer.parseInt(changeVal);
		} else {
			Object currencyIndex = getView().getModel().getValue(CURRENCY_SYMBOL);
			if (currencyIndex != null) {
				symbolIndex = Integer.parseInt(currencyIndex.toString());
			}
		}
		return symbolIndex;
	}

	// 获取显示文本
	private String getZeroStr(String changeName, Object changeValue) {
		// When the combo changed, it returns a single space for "0" and an empty string for "1" or
		// "2". For "0" and "2" it also updates and hides the text field. A direct text edit
		// returns that text, and any other change returns the stored text.
		String zeroStr = "";
		if (this.ZERO_STR_COMBO.equals(changeName)) {
			String zerostrcombo = (String) getModel().getValue(ZERO_STR_COMBO);
			if ("0".equals(zerostrcombo)) {
				getView().setVisible(false, new String[] { ZERO_STR });
				// Storing a single space lets showControls map the model back to combo 0 when the
				// dialog is reopened.
				this.getModel().setValue(ZERO_STR, " ");
				zeroStr = " ";
			} else if ("2".equals(zerostrcombo)) {
				getView().setVisible(false, new String[] { ZERO_STR });
				this.getModel().setValue(ZERO_STR, "");
			} else {
				// Choice "1" only reveals the text field. The text takes effect when that field is
				// edited.
				getView().setVisible(true, new String[] { ZERO_STR });
			}
		} else if (this.ZERO_STR.equals(changeName)) {
			zeroStr = (String) changeValue;
		} else {
			Object showText = getModel().getValue(ZERO_STR);
			if (showText != null) {
				zeroStr = (String) showText;
			}
		}
		return zeroStr;
	}

}
