/*
 * Wraps a list of categories delivered as a single response body.
 */
package sapphire.player.model.retrofit.iptv

import java.util.ArrayList

import sapphire.player.model.service.IpTvCategory

class IpTvCategories(val categories: ArrayList<IpTvCategory>)
