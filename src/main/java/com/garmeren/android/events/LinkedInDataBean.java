/*
 * Mirrors the LinkedIn positions json as getter-only beans. Nothing here sets a field, so each
 * stays null or 0 until a json parser fills it.
 */
package com.garmeren.android.events;

import java.util.List;

/**
 * The LinkedIn positions json: {"_total":n,"values":[{"title":...,"company":{"name":...}}]}.
 */
public class LinkedInDataBean {
    private int _total;
    private List<ValuesBean> values;

    /**
     * Exposes the json's _total key through a getter whose name drops the underscore.
     */
    public int getTotal() {
        return _total;
    }

    public List<ValuesBean> getValues() {
        return values;
    }

    public static class ValuesBean {
        private String title;
        private CompanyBean company;

        public String getTitle() {
            return title;
        }

        public CompanyBean getCompany() {
            return company;
        }
    }

    public static class CompanyBean {
        private String name;

        public String getName() {
            return name;
        }
    }
}
