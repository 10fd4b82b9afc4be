/*
 * Holds the option lists Gson fills from the CV items reply, one list per field, and hands them
 * out through getters that never return null. Each entry is a FilterOption whose toString is its
 * label, so a list can go straight into an ArrayAdapter.
 */
package ae.calvaza.gov.tdrajs.model;

import java.util.ArrayList;

/**
 * The "cvItemsList" object of /cv/items/, mapped by Gson. The field names are the JSON keys; every
 * entry is {"displayName": label, "value": value}.
 */
public class FilterOptions {

    private ArrayList<FilterOption> industries;
    private ArrayList<FilterOption> courses;
    private ArrayList<FilterOption> skills;
    private ArrayList<FilterOption> languages;
    private ArrayList<FilterOption> certifications;
    private ArrayList<FilterOption> careerLevels;
    /**
     * The JSON key is "jobRoleList", even though the getter and setter speak of job roles.
     */
    private ArrayList<FilterOption> jobRoleList;

    public static class FilterOption {
        /**
         * Filled from the "displayName" key; getLabel and setLabel read and write it.
         */
        private String displayName;
        private String value;

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getLabel() {
            return displayName;
        }

        public void setLabel(String label) {
            this.displayName = label;
        }

        // Spinners show options through ArrayAdapter, which displays toString().
        @Override
        public String toString() {
            return displayName;
        }
    }

    public FilterOption newFilterOption() {
        return new FilterOption();
    }

    // A key missing from the JSON gives an empty list instead of null.
    private static ArrayList<FilterOption> orEmpty(ArrayList<FilterOption> list) {
        return list != null ? list : new ArrayList<FilterOption>();
    }

    public ArrayList<FilterOption> getIndustries() {
        // The empty list is stored back, so later calls return the same list and items added to it
        // stay.
        return industries = orEmpty(industries);
    }

    public ArrayList<FilterOption> getCourses() {
        return courses = orEmpty(courses);
    }

    public ArrayList<FilterOption> getSkills() {
        return skills = orEmpty(skills);
    }

    public ArrayList<FilterOption> getLanguages() {
        return languages = orEmpty(languages);
    }

    public ArrayList<FilterOption> getCertifications() {
        return certifications = orEmpty(certifications);
    }

    public ArrayList<FilterOption> getCareerLevels() {
        return careerLevels = orEmpty(careerLevels);
    }

    public ArrayList<FilterOption> getJobRoles() {
        return jobRoleList = orEmpty(jobRoleList);
    }

    /**
     * A null given here becomes an empty list on the next getJobRoles.
     */
    public void setJobRoles(ArrayList<FilterOption> jobRoles) {
        this.jobRoleList = jobRoles;
    }
}
