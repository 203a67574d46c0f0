/*
 * Maps one document of the MongoDB collection "BcbContract": address, account, owner, name,
 * version, code hash, effectHeight and loseHeight, a key prefix, two lists of Method entries, and
 * the mine, token, orgID and chainVersion values. A unique descending index on address makes
 * MongoDB reject a second document with an address already stored. Instances are made through
 * builder(): each builder call stores one value and returns the same builder, and build() hands
 * all sixteen values to the package-private constructor. Setters then change fields one at a time.
 */
package io.valrirex.valrirex_job_analysis.domain.entity;

import java.util.List;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.index.CompoundIndex;
import org.springframework.data.mongodb.core.index.CompoundIndexes;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "BcbContract")
@CompoundIndexes(
        {
                // A duplicate address fails at insert with a duplicate-key error from MongoDB.
                // This holds only once the index exists on the collection, since the annotation
                // itself checks nothing.
                @CompoundIndex(name = "address", def ="{'address': -1}",unique = true),
        })
public class BcbContract {
    @Id
    private ObjectId id;
    private String address;
    private String account;
    private String owner;
    private String name;
    private String version;
    private String codeHash;
    // Heights are plain Longs; nothing here requires effectHeight to be at most loseHeight or
    // either to be non-null.
    private Long effectHeight;
    private Long loseHeight;
    private String keyPrefix;
    // The constructor and setters store the given list references, so a caller who later changes a
    // list also changes this contract's contents, and the getters hand the same list back out.
    private List<Method> methods;
    private List<Method> interfaces;
    private String mine;
    private String token;
    private String orgID;
    private Integer chainVersion;

    // Package-private, so code outside this package must go through builder(). The sixteen
    // arguments are positional and many neighbours share a type, so swapping two Strings or the
    // two Longs here or in build() still compiles but stores values in the wrong fields.
    BcbContract(ObjectId id, String address, String account, String owner, String name, String version, String codeHash, Long effectHeight, Long loseHeight, String keyPrefix, List<Method> methods, List<Method> interfaces, String mine, String token, String orgID, Integer chainVersion) {
        this.id = id;
        this.address = address;
        this.account = account;
        this.owner = owner;
        this.name = name;
        this.version = version;
        this.codeHash = codeHash;
        this.effectHeight = effectHeight;
        this.loseHeight = loseHeight;
        this.keyPrefix = keyPrefix;
        this.methods = methods;
        this.interfaces = interfaces;
        this.mine = mine;
        this.token = token;
        this.orgID = orgID;
        this.chainVersion = chainVersion;
    }

    // Returns a fresh builder on each call, so values set on one builder never reach another.
    public static BcbContractBuilder builder() {
        return new BcbContractBuilder();
    }

    public ObjectId getId() {
        return id;
    }

    public String getAddress() {
        return address;
    }

    public String getAccount() {
        return account;
    }

    public String getOwner() {
        return owner;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getCodeHash() {
        return codeHash;
    }

    public Long getEffectHeight() {
        return effectHeight;
    }

    public Long getLoseHeight() {
        return loseHeight;
    }

    public String getKeyPrefix() {
        return keyPrefix;
    }

    public List<Method> getMethods() {
        return methods;
    }

    public List<Method> getInterfaces() {
        return interfaces;
    }

    public String getMine() {
        return mine;
    }

    public String getToken() {
        return token;
    }

    public String getOrgID() {
        return orgID;
    }

    public Integer getChainVersion() {
        return chainVersion;
    }

    public void setId(ObjectId id) {
        this.id = id;
    }

    // Setters mutate in place; changing address on a stored contract and saving again is still
    // subject to the unique index above.
    public void setAddress(String address) {
        this.address = address;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setCodeHash(String codeHash) {
        this.codeHash = codeHash;
    }

    public void setEffectHeight(Long effectHeight) {
        this.effectHeight = effectHeight;
    }

    public void setLoseHeight(Long loseHeight) {
        this.loseHeight = loseHeight;
    }

    public void setKeyPrefix(String keyPrefix) {
        this.keyPrefix = keyPrefix;
    }

    public void setMethods(List<Method> methods) {
        this.methods = methods;
    }

    public void setInterfaces(List<Method> interfaces) {
        this.interfaces = interfaces;
    }

    public void setMine(String mine) {
        this.mine = mine;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setOrgID(String orgID) {
        this.orgID = orgID;
    }

    public void setChainVersion(Integer chainVersion) {
        this.chainVersion = chainVersion;
    }

    // Collects values in fields that start null, so any field never set reaches the constructor as
    // null. The builder keeps its values after build(), so calling build() twice yields two
    // contracts that share the same methods and interfaces list objects.
    public static class BcbContractBuilder {
        private ObjectId id;
        private String address;
        private String account;
        private String owner;
        private String name;
        private String version;
        private String codeHash;
        private Long effectHeight;
        private Long loseHeight;
        private String keyPrefix;
        private List<Method> methods;
        private List<Method> interfaces;
        private String mine;
        private String token;
        private String orgID;
        private Integer chainVersion;

        BcbContractBuilder() {
        }

        public BcbContractBuilder id(ObjectId id) {
            this.id = id;
            return this;
        }

        public BcbContractBuilder address(String address) {
            this.address = address;
            return this;
        }

        public BcbContractBuilder account(String account) {
            this.account = account;
            return this;
        }

        public BcbContractBuilder owner(String owner) {
            this.owner = owner;
            return this;
        }

        public BcbContractBuilder name(String name) {
            this.name = name;
            return this;
        }

        public BcbContractBuilder version(String version) {
            this.version = version;
            return this;
        }

        public BcbContractBuilder codeHash(String codeHash) {
            this.codeHash = codeHash;
            return this;
        }

        public BcbContractBuilder effectHeight(Long effectHeight) {
            this.effectHeight = effectHeight;
            return this;
        }

        public BcbContractBuilder loseHeight(Long loseHeight) {
            this.loseHeight = loseHeight;
            return this;
        }

        public BcbContractBuilder keyPrefix(String keyPrefix) {
            this.keyPrefix = keyPrefix;
            return this;
        }

        public BcbContractBuilder methods(List<Method> methods) {
            this.methods = methods;
            return this;
        }

        public BcbContractBuilder interfaces(List<Method> interfaces) {
            this.interfaces = interfaces;
            return this;
        }

        public BcbContractBuilder mine(String mine) {
            this.mine = mine;
            return this;
        }

        public BcbContractBuilder token(String token) {
            this.token = token;
            return this;
        }

        public BcbContractBuilder orgID(String orgID) {
            this.orgID = orgID;
            return this;
        }

        public BcbContractBuilder chainVersion(Integer chainVersion) {
            this.chainVersion = chainVersion;
            return this;
        }

        /**
         * Passes the fields in the constructor's parameter order; adding a field means adding it
         * to the builder, to this call and to the constructor together.
         */
        public BcbContract build() {
            return new BcbContract(id, address, account, owner, name, version, codeHash, effectHeight, loseHeight, keyPrefix, methods, interfaces, mine, token, orgID, chainVersion);
        }

        /**
         * Prints every builder field, the lists through their own toString, which shows exactly
         * what a build() call would receive.
         */
        @Override
        public String toString() {
            return "BcbContract.BcbContractBuilder(id=" + this.id + ", address=" + this.address + ", account=" + this.account + ", owner=" + this.owner + ", name=" + this.name + ", version=" + this.version + ", codeHash=" + this.codeHash + ", effectHeight=" + this.effectHeight + ", loseHeight=" + this.loseHeight + ", keyPrefix=" + this.keyPrefix + ", methods=" + this.methods + ", interfaces=" + this.interfaces + ", mine=" + this.mine + ", token=" + this.token + ", orgID=" + this.orgID + ", chainVersion=" + this.chainVersion + ")";
        }
    }
}
