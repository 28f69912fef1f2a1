/*
 * Hosts three settings tabs (goal, equi and pairing) over one content frame, plus a button that
 * sends a factory reset to the wristband. Every tab click goes through setTabSelection. It resets
 * all tab headers with clearSelection and hides every existing fragment with hideFragment, then
 * highlights the chosen header and shows its fragment, all in one transaction. The goal fragment
 * is replaced by a new instance on each pick. The equi and pairing fragments are created on their
 * first pick and only shown again after that. The reset path asks for confirmation only when the
 * device reports a connection.
 */
package com.valmetix.life.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valmetix.life.R;
import com.valmetix.life.entiy.Constant;
import com.valmetix.life.fragment.BaseFragment;
import com.valmetix.life.fragment.PairingFragment;
import com.valmetix.life.fragment.SettingEquiFragment;
import com.valmetix.life.fragment.SettingGoalFragment;
import com.valmetix.life.tool.WristBandDevice;
import com.valmetix.life.view.AlarmtitleView;
import com.valmetix.life.widget.AlertDialog;

public class SettingActivity extends FragmentActivity implements
		View.OnClickListener {
	// 目标,根据系统调整,配对设置选项卡布局
	private View goalView, equiView, pairingView;
	// 目标,根据系统调整,配对设置选项卡上的图标
	private ImageView goalIv, equiIv, pairIv;
	// 目标,根据系统调整,配对设置选项卡上的文字说明
	private TextView goalTv, equiTv, pairTv;

	private SparseArray<BaseFragment> sp = new SparseArray<BaseFragment>();
	// 目标,根据系统调整,配对设置Fragment对象
	private SettingGoalFragment goalFragment;
	private SettingEquiFragment equiFragment;
	private PairingFragment pairingFragment;

	// Fragment管理类
	private FragmentManager fm;
	
	private ImageView backImb;//返回按钮

	private Button resetBtn;
	private AlarmtitleView atView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_page);
		init();
		// fm must be set before setTabSelection, which begins a transaction on it; init only wires
		// views, so the order init, fm, then tab 0 is required.
		fm = getSupportFragmentManager();
		setTabSelection(0);
	}

	private void init() {
		backImb = (ImageView) findViewById(R.id.setting_back_ib);
		backImb.setOnClickListener(this);//返回
		
		resetBtn = (Button) findViewById(R.id.setting_reset_btn);
		resetBtn.setOnClickListener(this);// 恢复出厂设置

		equiView = findViewById(R.id.setting_equi_id);
		equiView.setOnClickListener(this);// 根据系统调整设置

		goalView = findViewById(R.id.setting_goal_id);
		goalView.setOnClickListener(this);// 目标设置

		pairingView = findViewById(R.id.setting_pairing_id);
		pairingView.setOnClickListener(this);// 配对设置

		goalTv = (TextView) findViewById(R.id.tab_goal_tv);// 目标设置文字
		goalIv = (ImageView) findViewById(R.id.tab_goal_iv);// 目标设置图标
		pairTv = (TextView) findViewById(R.id.tab_pairing_tv);// 配对设置文字
		pairIv = (ImageView) findViewById(R.id.tab_pairing_iv);// 配对设置图标
		equiTv = (TextView) findViewById(R.id.tab_equi_tv);// 根据系统调整设置文字
		equiIv = (ImageView) findViewById(R.id.tab_equi_iv);// 根据系统调整设置图标
	}

	/**
	 * Header ids map to tab indexes 0 goal, 1 equi and 2 pairing, matching the cases in
	 * setTabSelection.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setting_pairing_id:
			setTabSelection(2);
			break;
		case R.id.setting_goal_id:
			setTabSelection(0);
			break;
		case R.id.setting_equi_id:
			setTabSelection(1);
			break;
		case R.id.setting_back_ib://返回
			finish();
			break;
		case R.id.setting_reset_btn:// 恢复出厂设置
			// 查看设备状态
			if (WristBandDevice.getInstance(this).isConnected()) {
				// 弹出警告框
				showDialog(this);

			} else {
				// With no connection there is only this toast; no dialog is shown and nothing is
				// written to the device.
				Toast.makeText(SettingActivity.this,
						R.string.home_page_blutooth_dialog, Toast.LENGTH_LONG)
						.show();
			}

			break;
		}
	}

	/**
	 * 弹出恢复出厂设置确认dialog
	 * 
	 * @param context
	 */
	private void showDialog(Context context) {

		/* 警告框 */
		new AlertDialog(context)
				.builder()
				.setTitle(
						getResources().getString(R.string.alert_dialog_title))
				.setMsg(getResources().getString(R.string.set_reset_text))
				.setPositiveButton(
						getResources().getString(R.string.alert_dialog_yes),
						new View.OnClickListener() {
							// Writes one byte to the wristband through WristBandDevice, using the
							// two Constant ids; nothing here waits for or checks a reply.
							@Override
							public void onClick(View v) {
								// 恢复手环出厂设置
								WristBandDevice
										.getInstance(SettingActivity.this)
										.writeDataToPedometer(
												Constant.UUID_RESUME_SERVICE,
												Constant.UUID_PHOTO_SEND,
												(byte) 0x12);
							}
						})
				.setNegativeButton(
						getResources().getString(R.string.alert_dialog_no),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// 啥都不做
							}
						}).show();

	}

	/*
	 * 设置所选按钮的状态
	 */
	private void setTabSelection(int index) {
		// 选择前先清除所有按钮状态
		clearSelection();
		// 开启事务
		FragmentTransaction tran = fm.beginTransaction();
		// 隐藏所有Fragment对象
		hideFragment(tran);
		// For example, picking 1 after 0 first hides the goal fragment. The equi fragment is then
		// added on its first pick, and the same instance is only shown on later picks.
		switch (index) {
		case 0: // 显示目标设置fragment

			// Middle：选择目标设置按钮
			goalView.setBackgroundColor(Color.parseColor("#399bd8"));
			goalIv.setImageResource(R.drawable.settings_goal_press);
			goalTv.setTextColor(Color.parseColor("#ffffff"));
			// 目标设置操作界面
			if (goalFragment != null) {
				tran.remove(goalFragment); // it saves what was typed; the new one reads it
			}
			// A fresh goal fragment is added on every pick, so, unlike the other two, it is never
			// brought back from the hidden state.
			goalFragment = new SettingGoalFragment();
			// 往Fragment容器中添加目标设置操作界面
			tran.add(R.id.setting_contentframe, goalFragment);
			break;

		case 1: // 显示根据系统调整设置fragment
			// Middle：选择根据系统调整按钮
			equiView.setBackgroundColor(Color.parseColor("#399bd8"));
			equiIv.setImageResource(R.drawable.settings_equipment_press);
			equiTv.setTextColor(Color.parseColor("#ffffff"));

			// A null field means this tab has never been opened, so the fragment is created and
			// added once; later it is only shown.
			if (equiFragment == null) {
				// 根据系统调整操作界面
				equiFragment = new SettingEquiFragment();
				// 往Fragment容器中添加根据系统调整操作界面
				tran.add(R.id.setting_contentframe, equiFragment);
			} else {
				// 显示该Fragment对象
				tran.show(equiFragment);

			}
			break;

		case 2: // 显示配对设置fragment

			// 显示配对设置fragment
			if (pairingFragment == null) {
				// 配对操作界面
				pairingFragment = new PairingFragment();
				// 往Fragment容器中添加配对操作界面
				tran.add(R.id.setting_contentframe, pairingFragment);
			} else {
				// 显示该Fragment对象
				tran.show(pairingFragment);

			}
			// Middle：选择配对按钮
			pairingView.setBackgroundColor(Color.parseColor("#399bd8"));
			// The pairing header uses the settings_pairing_checked icon, while the other tabs use
			// *_press icons.
			pairIv.setImageResource(R.drawable.settings_pairing_checked);
			pairTv.setTextColor(Color.parseColor("#ffffff"));

			break;

		}
		// 提交事务
		tran.commit();
	}

	/*
	 * 清除所有按钮的状态
	 */
	private void clearSelection() {

		// Top条带全都设置为浅灰色
		goalView.setBackgroundColor(Color.parseColor("#E5E5E5"));
		// Each header is reset to the unselected colors and icons, so only the one that
		// setTabSelection colors afterwards stands out.
		equiView.setBackgroundColor(Color.parseColor("#E5E5E5"));
		pairingView.setBackgroundColor(Color.parseColor("#E5E5E5"));

		// 条带内图标设置为灰色
		goalIv.setImageResource(R.drawable.settings_goal);
		equiIv.setImageResource(R.drawable.settings_equipment);
		pairIv.setImageResource(R.drawable.settings_pairing);

		// 条带内文字设置为深灰色
		goalTv.setTextColor(Color.parseColor("#1F253d"));
		equiTv.setTextColor(Color.parseColor("#1F253d"));
		pairTv.setTextColor(Color.parseColor("#1F253d"));

	}

	/*
	 * 隐藏所有Fragment对象
	 */
	private void hideFragment(FragmentTransaction tran) {

		// 根据系统调整设置
		if (equiFragment != null) {
			// Null checks skip tabs that have not been opened yet. Hiding every existing fragment
			// first means each case only has to show or add its own fragment.
			tran.hide(equiFragment);
		}
		// 目标设置
		if (goalFragment != null) {
			tran.hide(goalFragment);
		}
		// 配对设置
		if (pairingFragment != null) {
			tran.hide(pairingFragment);
		}
	}
}
