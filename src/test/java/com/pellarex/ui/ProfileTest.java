/*
 * Checks the profile screen: shown fields and their edit dialog, school search with binding or
 * creation, parent passwords, growth records and logout. The helpers find views inside the latest
 * dialog: button() by exact text, rows() by adapter item text, and positive() confirms and then
 * settles. Each test signs in as a fresh user and launches ProfileActivity before interacting.
 */
package com.pellarex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.pellarex.AppTest;
import com.pellarex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends AppTest {

    /**
     * Depth-first search for a Button with exactly this text. It returns the first match or null,
     * so waitUntil can poll for buttons that appear later.
     */
    private static Button button(View v, String text) {
        if (v instanceof Button && ((Button) v).getText().toString().equals(text)) return (Button) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            Button b = button(((ViewGroup) v).getChildAt(i), text);
            if (b != null) return b;
        }
        return null;
    }

    private static void positive() throws InterruptedException {
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /**
     * Row labels are the adapter items' toString values.
     */
    private static List<String> rows(ListView lv) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) out.add(lv.getAdapter().getItem(i).toString());
        return out;
    }

    private ProfileActivity open() throws Exception {
        signIn("prof");
        return launch(ProfileActivity.class, intent(ProfileActivity.class));
    }

    @Test
    public void profileShowsAndEditsNicknameGradeClass() throws Exception {
        ProfileActivity a = open();
        View root = a.getWindow().getDecorView();
        assertTrue(text(root, R.id.tvProfileUsername).startsWith("用户名: prof"));
        assertEquals("姓名: prof昵称", text(root, R.id.tvProfileNickname));
        // A fresh account shows the 100-coin registration grant, and no school or grade set.
        assertEquals("金币: 100", text(root, R.id.tvProfileCoins));
        assertEquals("✨ 幸运値: 0", text(root, R.id.tvProfileLucky));
        assertEquals("学校: 未设置", text(root, R.id.tvProfileSchool));
        assertEquals("年级: 未设置", text(root, R.id.tvProfileGrade));
        assertEquals("APP版本: v1.0 (1)", text(root, R.id.tvAppVersion));

        a.findViewById(R.id.btnEditProfile).performClick();
        Dialog d = dialog();
        assertEquals("prof昵称", ((EditText) d.findViewById(R.id.etEditNickname)).getText().toString());
        ((EditText) d.findViewById(R.id.etEditNickname)).setText("小红");
        ((EditText) d.findViewById(R.id.etEditGrade)).setText("三年级");
        ((EditText) d.findViewById(R.id.etEditClass)).setText("2班");
        positive();
        waitToast("资料已更新");
        waitUntil(() -> text(root, R.id.tvProfileClass).equals("班级: 2班"));
        assertEquals("姓名: 小红", text(root, R.id.tvProfileNickname));
        assertEquals("年级: 三年级", text(root, R.id.tvProfileGrade));
        // Coins are unchanged, because the edit changes only the fields it sends.
        assertEquals("金币: 100", text(root, R.id.tvProfileCoins));
    }

    @Test
    public void schoolSearchBindsOrCreates() throws Exception {
        ProfileActivity a = open();
        View root = a.getWindow().getDecorView();
        a.findViewById(R.id.btnSearchSchool).performClick();
        View dlg = dialog().getWindow().getDecorView();
        EditText query = first(dlg, EditText.class);
        button(dlg, "搜索").performClick();
        // An empty query is refused with a toast, and no results are shown.
        assertEquals("请输入学校名称", ShadowToast.getTextOfLatestToast());
        query.setText("实验");
        button(dlg, "搜索").performClick();
        ListView lv = first(dlg, ListView.class);
        waitUntil(() -> lv.getAdapter().getCount() == 1);
        // Only the name and the region bracket are fixed; what lies inside the parentheses is left
        // open.
        assertTrue(rows(lv).get(0).startsWith("实验小学(") && rows(lv).get(0).endsWith(")  [东城区]"));
        lv.performItemClick(null, 0, 0);
        waitToast("学校已绑定: 实验小学");
        waitUntil(() -> text(root, R.id.tvProfileSchool).equals("学校: 实验小学"));

        a.findViewById(R.id.btnSearchSchool).performClick();
        View dlg2 = dialog().getWindow().getDecorView();
        first(dlg2, EditText.class).setText("星光学校");
        button(dlg2, "搜索").performClick();
        // A name that matches no school shows a button offering to create it. The wait checks both
        // that the button exists and that it is visible.
        waitUntil(() -> button(dlg2, "创建「星光学校」并绑定") != null && button(dlg2, "创建「星光学校」并绑定").getVisibility() == View.VISIBLE);
        button(dlg2, "创建「星光学校」并绑定").performClick();
        waitToast("学校已绑定: 星光学校");
        waitUntil(() -> text(root, R.id.tvProfileSchool).equals("学校: 星光学校"));
    }

    @Test
    public void parentPasswordsListAddAndDelete() throws Exception {
        ProfileActivity a = open();
        a.findViewById(R.id.btnAddParentPw).performClick();
        View list = dialog().getWindow().getDecorView();
        ListView lv = first(list, ListView.class);
        // An empty list shows a single placeholder row.
        waitUntil(() -> rows(lv).equals(List.of("暂无家长密码")));

        // Three attempts: an empty label with an empty password, which is refused; a labelled
        // password; and an unlabelled one, listed as (无标签).
        String[][] adds = {{"", ""}, {"爸爸", "1111"}, {"", "2222"}};
        for (String[] add : adds) {
            button(list, "+").performClick();
            ((EditText) dialog().findViewById(R.id.etPwLabel)).setText(add[0]);
            ((EditText) dialog().findViewById(R.id.etPwValue)).setText(add[1]);
            positive();
        }
        waitUntil(() -> rows(lv).equals(List.of("爸爸", "(无标签)")));
        assertEquals("家长密码已添加", ShadowToast.getTextOfLatestToast());
        // Later toasts replaced the refusal, so showedToast searches every toast shown.
        assertTrue(ShadowToast.showedToast("密码不能为空"));

        // A long click on row 0, 爸爸, asks for confirmation before deleting.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
        positive();
        waitToast("已删除");
        waitUntil(() -> rows(lv).equals(List.of("(无标签)")));
    }

    @Test
    public void growthRecordIsAddedAndListed() throws Exception {
        ProfileActivity a = open();
        a.findViewById(R.id.btnAddGrowth).performClick();
        Dialog d = dialog();
        // The date field defaults to today in yyyy-MM-dd, computed here the same way.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        assertEquals(today, ((EditText) d.findViewById(R.id.etGrowthDate)).getText().toString());
        ((EditText) d.findViewById(R.id.etGrowthHeight)).setText("130");
        positive();
        waitToast("记录已保存");
        RecyclerView rv = a.findViewById(R.id.rvGrowth);
        waitUntil(() -> rv.getAdapter().getItemCount() == 1);
        View row = row(rv, 0);
        assertEquals(today, text(row, R.id.tvGrowthDate));
        assertEquals("130 cm", text(row, R.id.tvGrowthHeight));
        // No weight was entered, so none is stored and the row shows a dash.
        assertEquals("-", text(row, R.id.tvGrowthWeight));
    }

    @Test
    public void logoutClearsPrefsAndShowsLogin() throws Exception {
        ProfileActivity a = open();
        a.findViewById(R.id.btnLogout).performClick();
        assertTrue(a.isFinishing());
        Intent login = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The screens below this one go too, so Back from login cannot return to them.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // Logout leaves pet_prefs entirely empty.
        assertTrue(context().getSharedPreferences("pet_prefs", Context.MODE_PRIVATE).getAll().isEmpty());
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Started after logout, MainActivity finishes at once.
        assertTrue(home.isFinishing());
    }
}
