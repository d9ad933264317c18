/*
 * Shows a prompt that lists the permissions named in the launching intent, grouped by their
 * permission group, and reports acceptance through the activity result. onCreate reads the names,
 * uses PermissionLabelMapper to turn each into a group label and a permission label, and gathers
 * them into alphabetically ordered groups. Each group becomes a PermissionGroupItem whose labels
 * are sorted and joined with commas, and PermissionListAdapter draws one row per group below a
 * header row. onAccept sets RESULT_OK before finishing, while onCancel finishes without setting a
 * result.
 */
package com.evsavio.android.installer;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evsavio.android.R;
import com.evsavio.android.content.ResourceIdentifierResolver;
import com.evsavio.android.content.ResourceIdentifierResolverFactory;
import com.evsavio.android.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class AcceptPermissionsActivity extends Activity {

    /**
     * Intent extra key; its value must be a String array of permission names.
     */
    public static final String EXTRA_PERMISSION_NAMES =
        "com.evsavio.android.installer.PermissionNames";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ResourceIdentifierResolver resolver =
                ResourceIdentifierResolverFactory.getResolver(this);

        this.setContentView(
                resolver.resolveLayout(
                        "pc_installer_permission_prompt",
                        R.layout.pc_installer_permission_prompt
                )
        );

        // A missing extra is treated as a caller error and fails fast, before any list is built.
        String[] permissionNames = this.getIntent().getStringArrayExtra(EXTRA_PERMISSION_NAMES);
        if (permissionNames == null) {
            throw new NullPointerException("Intent missing extra [" + EXTRA_PERMISSION_NAMES + "]");
        }

        List<String> permissionNamesList = new ArrayList<String>(permissionNames.length);

        // Names are trimmed and blank entries dropped, so " CAMERA " and "" in the extra yield
        // only "CAMERA".
        for (String permissionName : permissionNames) {
            permissionName = permissionName.trim();
            if (permissionName.length() > 0) {
                permissionNamesList.add(permissionName);
            }
        }

        // With nothing to show, the method returns after setting the layout, leaving the list
        // without a header or adapter.
        if (permissionNamesList.isEmpty()) {
            return;
        }

        PermissionLabelMapper mapper = new PermissionLabelMapper(this);

        /* Get a mapping of permission group labels to a set of permission labels that belong to each
        * group */
        SortedMap<String, Set<String>> groupLabelsToPermissionLabels =
                new TreeMap<String, Set<String>>();

        // Grouping is keyed by group label, not group name, so the TreeMap orders rows by what the
        // user reads.
        for (String permissionName : permissionNamesList) {
            String groupName = mapper.getGroupName(permissionName);
            String groupLabel = mapper.getGroupLabel(groupName);

            Set<String> permissions = groupLabelsToPermissionLabels.get(groupLabel);

            if (permissions == null) {
                permissions = new HashSet<String>();
                groupLabelsToPermissionLabels.put(groupLabel, permissions);
            }

            // The HashSet collapses permissions that resolve to the same label into one entry.
            permissions.add(mapper.getPermissionLabel(permissionName));
        }

        PermissionGroupItem[] permissionGroups = new PermissionGroupItem[
                groupLabelsToPermissionLabels.size()
        ];

        // The TreeMap iterates in key order, so the array keeps the groups sorted alphabetically
        // by label.
        int n = 0;
        for (Map.Entry<String, Set<String>> entry : groupLabelsToPermissionLabels.entrySet()) {
            permissionGroups[n++] = new PermissionGroupItem(entry.getKey(), entry.getValue());
        }

        ListView lv = (ListView) this.findViewById(
                resolver.resolveId(
                        "pc_installer_permission_prompt_permission_list",
                        R.id.pc_installer_permission_prompt_permission_list
                )
        );

        // The header is added before setAdapter, so it scrolls with the rows as the first list
        // item.
        lv.addHeaderView(
                this.getLayoutInflater().inflate(
                        resolver.resolveLayout(
                                "pc_installer_permission_prompt_permission_list_header",
                                R.layout.pc_installer_permission_prompt_permission_list_header
                        ), null
                )
        );
        lv.setAdapter(new PermissionListAdapter(this, permissionGroups));
    }

    public void onAccept(View v) {
        // Only this path sets RESULT_OK; the caller sees acceptance only after this button handler
        // runs.
        this.setResult(RESULT_OK);
        this.finish();
    }

    public void onCancel(View v) {
        this.finish();
    }

    /**
     * Caches labels and group membership from the PackageManager once, so lookups during onCreate
     * need no further system calls.
     */
    private static class PermissionLabelMapper {
        private final Map<String, String> groupLabels;
        private final Map<String, String> permissionLabels;
        private final Map<String, String> permissionGroups;

        public PermissionLabelMapper(Context context) {
            this.groupLabels = new HashMap<String, String>();
            this.permissionLabels = new HashMap<String, String>();
            this.permissionGroups = new HashMap<String, String>();

            PackageManager pm = context.getPackageManager();
            for (PermissionGroupInfo info : pm.getAllPermissionGroups(0)) {
                this.groupLabels.put(info.name, info.loadLabel(pm).toString());
            }
            // The null key stands for permissions without a group and maps them to a localized
            // uncategorized label.
            this.groupLabels.put(null,
                    context.getString(
                            ResourceIdentifierResolverFactory.getResolver(context).resolveString(
                                    "pc_installer_permission_list_uncategorized_permission_group_label",
                                    R.string.pc_installer_permission_list_uncategorized_permission_group_label)));

            // Each known group, including the null key, is queried for its permissions, recording
            // each permission's label and owning group name.
            for (String groupName : this.groupLabels.keySet()) {
                try {
                    for (PermissionInfo info : pm.queryPermissionsByGroup(groupName, 0)) {
                        this.permissionLabels.put(info.name, info.loadLabel(pm).toString());
                        this.permissionGroups.put(info.name, groupName);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    /* Unknown group: skip it */
                }
            }
        }

        /**
         * Returns null for a permission not seen in any queried group, which getGroupLabel then
         * maps to the uncategorized label.
         */
        public String getGroupName(String permissionName) {
            return this.permissionGroups.get(permissionName);
        }

        public String getGroupLabel(String groupName) {
            String groupLabel = this.groupLabels.get(groupName);
            // Falls back to the raw group name when no label is cached.
            return groupLabel == null ? groupName : groupLabel;
        }

        public String getPermissionLabel(String permissionName) {
            String permissionLabel = this.permissionLabels.get(permissionName);
            // Falls back to the raw permission name, so unknown permissions still appear in the
            // list.
            return permissionLabel == null ? permissionName : permissionLabel;
        }
    }

    /**
     * One list row: a group label and the sorted labels of the requested permissions in it.
     */
    private static class PermissionGroupItem {
        private final String name;
        private final SortedSet<String> permissionLabels;

        public PermissionGroupItem(String name, Collection<String> permissionLabels) {
            this.name = name;
            // Copying into a TreeSet sorts the labels, so {"Camera", "Alarm"} is shown as "Alarm,
            // Camera".
            this.permissionLabels = new TreeSet<String>(permissionLabels);
        }

        public String getName() {
            return this.name;
        }

        public String getPermissionsText() {
            return CollectionUtils.join(this.permissionLabels, ", ");
        }
    }

    private static class PermissionListAdapter extends ArrayAdapter<PermissionGroupItem> {
        private final Activity activity;
        private final PermissionGroupItem[] items;
        private final ResourceIdentifierResolver resolver;

        /**
         * The layout id passed to the superclass is 0 because getView inflates its own row layout.
         */
        public PermissionListAdapter(Activity activity, PermissionGroupItem[] items) {
            super(activity, 0, items);

            this.activity = activity;
            this.items = items;
            this.resolver = ResourceIdentifierResolverFactory.getResolver(activity);
        }

        @Override
        public View getView(int position, View view, ViewGroup container) {
            ItemViewHolder holder;

            // Rows are inflated only when ListView has no view to recycle; the holder stored in
            // the tag saves repeating the findViewById lookups.
            if (view == null) {
                view = this.activity.getLayoutInflater().inflate(
                                this.resolver.resolveLayout(
                                        "pc_installer_permission_list_item",
                                        R.layout.pc_installer_permission_list_item
                                ),
                        null
                );

                TextView label = (TextView) view.findViewById(
                        this.resolver.resolveId(
                                "pc_installer_permission_list_item_label",
                                R.id.pc_installer_permission_list_item_label
                        )
                );
                TextView permissionsList = (TextView) view.findViewById(
                        this.resolver.resolveId(
                                "pc_installer_permission_list_item_permissions_list",
                                R.id.pc_installer_permission_list_item_permissions_list
                        )
                );
                holder = new ItemViewHolder(label, permissionsList);
                view.setTag(holder);
            } else {
                holder = (ItemViewHolder) view.getTag();
            }

            // ListView wraps this adapter when a header is present, so position here already
            // excludes the header row and indexes items directly.
            PermissionGroupItem item = this.items[position];
            holder.label.setText(item.getName());
            holder.permissionsList.setText(item.getPermissionsText());

            return view;
        }

        /**
         * Holds the two text views of a row so recycled views can be refilled without searching
         * the hierarchy.
         */
        private static class ItemViewHolder {
            public final TextView label;
            public final TextView permissionsList;

            public ItemViewHolder(TextView label, TextView permissionsList) {
                this.label = label;
                this.permissionsList = permissionsList;
            }
        }
    }
}
