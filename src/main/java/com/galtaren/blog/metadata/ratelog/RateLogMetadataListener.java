/*
 * Callback contract for receiving organization, currency and per-organization stream names by
 * index.
 */
package com.galtaren.blog.metadata.ratelog;

public interface RateLogMetadataListener
{
    public void addOrganization(int index, String shortName);
    public void addCurrency(int index, String shortName);
    public void addOrgStream(Integer streamIndex, int orgIndex, String stream);
}
