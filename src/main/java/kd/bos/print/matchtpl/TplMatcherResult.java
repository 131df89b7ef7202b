/*
 * Collects the outcome of matching print templates to bills in one mutable holder: the level at
 * which matching stopped, template and bill IDs left unmatched, the print jobs that were matched,
 * filter-template IDs split into invisible and to-be-loaded, and accumulated error text. Every
 * collection starts empty and non-null. The getters hand out the live instances, so callers fill
 * the result by adding to them, while the setters swap in whole new instances.
 */
package kd.bos.print.matchtpl;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.print.PrintJob;
import kd.sdk.annotation.SdkPublic;

/**
 * 模板匹配返回结果
 */
@SdkPublic
public class TplMatcherResult {

	/**
	 * 模板匹配结束等级
	 */
	private int endMatchLevel = 0;

	/**
	 * 未用到的模板ID
	 * <p>
	 * 如果多个模板规则下同一模板中对应有多个单据ID，{@link #matchPrintJob}则对应多个打印任务，但 {@link #unUseTempIds} 只返回一个模板ID
	 */
	private List<String> unUseTempIds = new ArrayList<>(10);

	/**
	 * 未使用到的单据ID
	 */
	private List<Object> unMatchBillIds = new ArrayList<>(10);

	/**
	 * 单据匹配到的模板ID和单据ID
	 */
	private List<PrintJob> matchPrintJob = new ArrayList<>(10);

	/**
	 * 不可见的过滤条件模板
	 */
	private List<String> invisibleFilterTemplateId = new ArrayList<>();

	/**
	 * 需加载的过滤条件模板
	 */
	private Set<String> matchFilterTemplateId = new LinkedHashSet<>(16);

	/**
	 * 错误信息
	 */
	private StringBuilder errorMsg = new StringBuilder();

	public int getEndMatchLevel() {
		return endMatchLevel;
	}

	public void setEndMatchLevel(int endMatchLevel) {
		this.endMatchLevel = endMatchLevel;
	}

	/**
	 * Returns the list itself, not a copy, so additions made by the caller show up in this result.
	 */
	public List<String> getUnUseTempIds() {
		return unUseTempIds;
	}

	public void setUnUseTempIds(List<String> unUseTempIds) {
		this.unUseTempIds = unUseTempIds;
	}

	public List<Object> getUnMatchBillIds() {
		return unMatchBillIds;
	}

	public void setUnMatchBillIds(List<Object> unMatchBillIds) {
		this.unMatchBillIds = unMatchBillIds;
	}

	public List<PrintJob> getMatchPrintJob() {
		return matchPrintJob;
	}

	public void setMatchPrintJob(List<PrintJob> matchPrintJob) {
		this.matchPrintJob = matchPrintJob;
	}

	/**
	 * Messages are appended to the returned builder in place; after setErrorMsg, text appended to
	 * the old builder no longer belongs to this result.
	 */
	public StringBuilder getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(StringBuilder errorMsg) {
		this.errorMsg = errorMsg;
	}

	public List<String> getInvisibleFilterTemplateId() {
		return invisibleFilterTemplateId;
	}

	public void setInvisibleFilterTemplateId(List<String> invisibleFilterTemplateId) {
		this.invisibleFilterTemplateId = invisibleFilterTemplateId;
	}

	/**
	 * Initially a LinkedHashSet, so an ID added twice is kept once and iteration follows
	 * first-insertion order.
	 */
	public Set<String> getMatchFilterTemplateId() {
		return matchFilterTemplateId;
	}

	public void setMatchFilterTemplateId(Set<String> matchFilterTemplateId) {
		this.matchFilterTemplateId = matchFilterTemplateId;
	}
}
