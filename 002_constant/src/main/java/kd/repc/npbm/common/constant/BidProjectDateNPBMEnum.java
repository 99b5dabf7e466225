/*
 * Enumerates the planned dates of a bid project, each carrying an integer index and a Chinese
 * display alias that the getters return. Three constants share index 2, so a lookup by index alone
 * cannot tell them apart and must use the constant itself.
 */
package kd.repc.npbm.common.constant;

/**
 * 
 * 招标计划时间枚举
 *
 */
public enum BidProjectDateNPBMEnum {



	designdrawingenddate(1 , "设计图纸完成日期"),//在建的所属项目使用该时间
	
	supplierinvienddate(2 , "入围邀请完成日期"),//引进与开发项目的所属项目使用该时间
	technicaldocenddate(2 , "技术标编制完成日期"),//引进与开发项目的所属项目使用该时间
	commercialdocenddate(2 , "商务标编制完成日期"),//引进与开发项目的所属项目使用该时间
	
	bidpublishdate(3, "发标日期"),
	
	answerquestiontime(4, "截止答疑时间"),
	answercomplete(5, "答疑完成时间"),
	
	bidopendeadline(6, "截止开标时间"),
    
    bidevaluationdate(7, "评标日期"),
	
    biddecisiondate(8, "定标日期"),
    approachdate(9, "进场日期");
    
	
	
	public final int index;//0-无所属项目，1-在建，2-引进与开发，3-全周期
	public final String alias;
	
	BidProjectDateNPBMEnum(final int index, final String alias) {
		this.index = index;
		this.alias = alias;
	}

	public int getIndex() {
		return index;
	}
	public String getAlias() {
		return alias;
	}
}
