/*
 * Immutable holder for the employee details a device service reports: nine text fields, a join
 * date and an integer status, all set once in the constructor.
 */
package com.dravira.common;

import java.util.Calendar;

/**
 *	The employee a device is registered to, as the device service reports it.
 */
public final class EmployeeInfo {

	private final String name, domainAcc, employeeBadge, dept, company, site, email, position, employeeClass;
	private final Calendar joinDate;
	private final int status;

	public EmployeeInfo(String name, String domainAcc, String employeeBadge, String dept,
			String company, String site, String email, String position, String employeeClass,
			Calendar joinDate, int status) {
		this.name = name;
		this.domainAcc = domainAcc;
		this.employeeBadge = employeeBadge;
		this.dept = dept;
		this.company = company;
		this.site = site;
		this.email = email;
		this.position = position;
		this.employeeClass = employeeClass;
		// Stores the caller's Calendar reference itself, so later changes to that object show
		// here.
		this.joinDate = joinDate;
		this.status = status;
	}
}
