/*
 * Mutable holder for one complex print-setting rule: id and sequence, filter name, template id and
 * condition, an enabled flag, a designated printer and a filter type, each read and written
 * through a getter and setter pair.
 */
package kd.bos.form.plugin.print;

public class ComplexSettingItem {
	private int id;
	private int seq;
	private String filterName;
	private String filterTemplateId;
	/**
	 * Held as Object, so callers choose the condition's concrete form.
	 */
	private Object filterCondition;
	private boolean enable;
	// 指定打印机
	private String filterPrinter;
	private int type;
    /**
     * The Filtertype accessors read and write the field named type.
     */
    public int getFiltertype() {
        return type;
    }
    public void setFiltertype(int type) {
        this.type = type;
    }

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public String getFiltername() {
		return filterName;
	}

	public void setFiltername(String filtername) {
		this.filterName = filtername;
	}

	public String getFiltertemplateid() {
		return filterTemplateId;
	}

	public void setFiltertemplateid(String filterTemplateId) {
		this.filterTemplateId = filterTemplateId;
	}

	public Object getFiltercondition() {
		return filterCondition;
	}

	public void setFiltercondition(Object filtercondition) {
		this.filterCondition = filtercondition;
	}

	public String getFilterprinter() {
		return filterPrinter;
	}

	public void setFilterprinter(String filterPrinter) {
		this.filterPrinter = filterPrinter;
	}

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

}
