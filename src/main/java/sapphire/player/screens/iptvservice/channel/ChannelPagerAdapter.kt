/*
 * Supplies a two-page tab pager from a list of fragments that can be replaced. Page 0 gets the
 * first title and every other position gets the second.
 */
package sapphire.player.screens.iptvservice.channel

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import java.util.ArrayList

class ChannelPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

    var data: ArrayList<Fragment> = ArrayList()

    /**
     * The count is fixed at 2 whatever data holds, so data must contain at least two fragments or
     * getItem throws IndexOutOfBoundsException.
     */
    override fun getCount(): Int {
        return 2
    }

    override fun getItem(position: Int): Fragment {
        return data[position]
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return if (position == 0) "Телеканалы" else "Архив программ"
    }

    fun setNewData(array : ArrayList<Fragment>) {
        data = array
        notifyDataSetChanged()
    }

    /**
     * POSITION_NONE makes the pager drop and recreate every page after setNewData calls
     * notifyDataSetChanged, so the new fragments are shown.
     */
    override fun getItemPosition(`object`: Any): Int {
        return POSITION_NONE
    }
}
