package com.dorsarix.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import com.dorsarix.R;
import com.dorsarix.activity.GroupDetailActivity;
import com.dorsarix.activity.HomeActivity;
import com.dorsarix.activity.NewGroupActivity;
import com.dorsarix.bean.User;

import org.junit.Test;

/**
 * 圈子：圈子列表、建圈子、改圈子、圈子和它的话题、加入退出、推荐给好友、成员管理
 */
public class GroupTest extends GroupTestCase {

	@Test
	public void g1_groupListOffersAgeAndCityGroupsAndOpensGroups() throws Exception {
		User other = newUser("乙");
		group(other, "爬行垫交流", 1);
		User me = signIn("甲");
		group(me, "周末遛娃", 1);
		group(me, "母婴代购", 1);

		HomeActivity home = groupTab();
		ListView list = (ListView) home.findViewById(R.id.group_list);
		String shown = text(list);
		System.out.println(shown);
		assertTrue(shown, shown.contains("我的圈子") && shown.contains("推荐圈子") && shown.contains("爬行垫交流"));

		tap(list, "审核中");
		assertEquals("还未通过核准", dialogText());

		tap(list, "年同龄圈");
		assertTrue(dialogText(), dialogText().contains("年\t宝宝同龄圈，你想当圈主吗？"));
		confirm();
		NewGroupActivity create = (NewGroupActivity) follow(home);
		assertTrue(((EditText) create.findViewById(R.id.edit_title)).getText().toString().endsWith("年同龄圈"));

		tap(list, "周末遛娃");
		Activity detail = follow(home);
		assertEquals(GroupDetailActivity.class, detail.getClass());
	}
}
