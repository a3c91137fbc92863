package com.elveto.playanywhere_backend_v3.dao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** One sign-up or sign-in form as the server sends it, and the values the user entered. */
public class PCPSet
{
    private String setId;
    private String action;
    private String description;
    private String actionText;
    private String linkDesc;
    private String linkText;
    private String linkSetId;
    private ArrayList<?> signupFields;
    private final HashMap<String, String> resultFields = new HashMap<String, String>();

    /** Parses the data list of a PartnerInfo.ReadAll answer; entries that are not maps are skipped. */
    public static ArrayList<PCPSet> generateSet(ArrayList<?> data)
    {
        ArrayList<PCPSet> sets = new ArrayList<PCPSet>();
        for (Object o : data)
        {
            if (!(o instanceof Map))
                continue;
            Map<?, ?> m = (Map<?, ?>) o;
            PCPSet set = new PCPSet();
            set.setId = m.get("set_id") == null ? "" : String.valueOf(m.get("set_id"));
            set.action = str(m.get("action"));
            set.description = str(m.get("description"));
            set.actionText = str(m.get("action_text"));
            set.linkDesc = str(m.get("link_desc"));
            set.linkText = str(m.get("link_text"));
            set.linkSetId = str(m.get("link_set_id"));
            set.signupFields = m.get("fields") instanceof ArrayList ? (ArrayList<?>) m.get("fields") : new ArrayList<Object>();
            sets.add(set);
        }
        return sets;
    }

    private static String str(Object o)
    {
        return o == null ? null : String.valueOf(o);
    }

    public String getSetId()
    {
        return setId;
    }

    public String getAction()
    {
        return action;
    }

    public String getDescription()
    {
        return description;
    }

    public String getActionText()
    {
        return actionText;
    }

    public String getLinkDesc()
    {
        return linkDesc;
    }

    public String getLinkText()
    {
        return linkText;
    }

    public String getLinkSetId()
    {
        return linkSetId;
    }

    /** Field definitions, each a Map with type, name, default_value, min/max length and value. */
    public ArrayList<?> getSignupFields()
    {
        return signupFields;
    }

    /** Field name to entered value; filled by the form and sent by SignupManager.postForm. */
    public Map<String, String> getResultFields()
    {
        return resultFields;
    }
}
