/*
 * Inflates a fixed loading layout without attaching it to the container, which the fragment
 * manager does, and has no other behaviour.
 */
package veldedex.seven.fragment;

import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import veldedex.seven.R;

public class WelcomeFragmentLoading extends Fragment
{
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_welcome_loading, container, false);
	}
}
