/*
 * Lists the directory named by the path extra, directories first, and steps into a directory when
 * it is tapped. Tapping a file returns its absolute path as the resultPath extra with RESULT_OK
 * and finishes. Back climbs toward the starting directory and only leaves from there. A local
 * ACTION_CLOSE broadcast finishes the screen at any time.
 */
package com.pelronor.hybird.module.mdfilebrowser;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 文件浏览：列出 path 目录，点目录进入，点文件以 resultPath 返回；返回键回到上级目录
 */
public class FileBrowser extends Activity {
    /** ModuleFileBrowser.clsoe 发出的关闭广播 */
    public static final String ACTION_CLOSE = "com.pelronor.hybird.module.mdfilebrowser.CLOSE";

    private File startDir;
    private File currentDir;
    /**
     * Kept in the same order as the adapter's rows, so a click position indexes straight into this
     * list.
     */
    private final List<File> files = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView listView = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = files.get(position);
                if (file.isDirectory()) {
                    show(file);
                } else {
                    setResult(RESULT_OK, new Intent().putExtra("resultPath", file.getAbsolutePath()));
                    finish();
                }
            }
        });
        setContentView(listView);
        // The path extra is required, because new File(null) throws a NullPointerException.
        startDir = new File(getIntent().getStringExtra("path"));
        show(startDir);
        // Registered after the first listing and unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(closeReceiver, new IntentFilter(ACTION_CLOSE));
    }

    private void show(File dir) {
        currentDir = dir;
        setTitle(dir.getAbsolutePath());
        files.clear();
        File[] list = dir.listFiles();
        // listFiles returns null for an unreadable path or a non-directory, which shows up as an
        // empty list.
        if (list != null) files.addAll(Arrays.asList(list));
        // 目录在前，再按名称
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Directories sort before files, and within each group names compare
                // case-insensitively, so "a" and "B" sort as a, B.
                if (a.isDirectory() != b.isDirectory()) return a.isDirectory() ? -1 : 1;
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        adapter.clear();
        for (File file : files) {
            // A trailing separator marks directories in the list.
            adapter.add(file.isDirectory() ? file.getName() + File.separator : file.getName());
        }
    }

    @Override
    public void onBackPressed() {
        // Climbing stops at startDir. At startDir, or at a root with no parent, Back closes the
        // activity instead.
        if (!currentDir.equals(startDir) && currentDir.getParentFile() != null) {
            show(currentDir.getParentFile());
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(closeReceiver);
        super.onDestroy();
    }
}
